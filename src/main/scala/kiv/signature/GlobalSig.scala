/*
 * Keeps the built-in signature, a process-wide intern cache for types, type constructors, ops and
 * variables, and the current signature as a dynamically scoped value. Code that resolves names
 * reads currentsig, and withCurrentSig sets it for the duration of a block.
 */
package kiv.signature

import kiv.expr._
import scala.collection.mutable
import scala.util.DynamicVariable

/** The built-in signature, the intern table of types, type constructors, ops, variables and
  * procedures (equal entries are eq), and the current signature (see Signature.scala). */
object GlobalSig {
  /**
   * Keyed by value equality. getOrElseUpdate returns the first stored equal entry, so two equal
   * TyAp built apart come back as one object, and later eq comparisons hold. The lock serializes
   * concurrent interning.
   */
  private val cache = mutable.HashMap[Any, Any]()
  def add_cached_entry[T](e: T): T = cache.synchronized { cache.getOrElseUpdate(e, e).asInstanceOf[T] }
  def cached_type(t: TyAp): Type = add_cached_entry(t)
  def real_funtype(t: TyAp): Type = add_cached_entry(t)
  def real_tyov(t: TyOv): TyOv = add_cached_entry(t)

  val funtycosym: Symbol = Symbol("<Fun>")
  val tuptycosym: Symbol = Symbol("<Tup>")
  val tupconstrsym: Symbol = Symbol("<Tuple>")
  val modfunsym: Symbol = Symbol("<ModifyFun>")
  val unitsym: Symbol = Symbol("unit")
  val FunTyCo: TyCo = TyCo(funtycosym, -1)
  def mktuptyco(n: Int): TyCo = TyCo(tuptycosym, n)

  /**
   * A sort is a type constructor of arity 0 applied to no arguments.
   */
  private def sort(name: String): Type = Type.mktyap(TyCo(Symbol(name), 0), Nil)
  val bool_type: Type = sort("bool")
  val nat_type: Type = sort("nat")
  val int_type: Type = sort("int")
  val string_type: Type = sort("string")
  val char_type: Type = sort("char")
  val unit_type: Type = sort(unitsym.name)

  /**
   * With no arguments the op is a bool constant; otherwise it is a function from the given types
   * to bool.
   */
  private def op(name: String, prio: Int, args: Type*): Op =
    Op(Symbol(name), if (args.isEmpty) bool_type else Type.mkfuntype(args.toList, bool_type), prio, None)
  val true_rop: Op = op("true", 0)
  val false_rop: Op = op("false", 0)
  val true_op: Expr = true_rop.toInstOp
  val false_op: Expr = false_rop.toInstOp
  /**
   * Both arguments share the type variable a, so both sides of an equation have one type.
   */
  val eq_rop: Op = { val a = Type.mktyov(Symbol("a")); op("=", 6, a, a) }
  val not_op: Op = op("¬", 8, bool_type)
  val and_op: Op = op("∧", 4, bool_type, bool_type)
  val or_op: Op = op("∨", 3, bool_type, bool_type)
  val imp_op: Op = op("→", 2, bool_type, bool_type)
  val equiv_op: Op = op("↔", 1, bool_type, bool_type)

  val predef_sig: Signature =
    Signature(List(bool_type, nat_type, int_type, string_type, char_type, unit_type).map(_.tyco),
              List(true_rop, false_rop, eq_rop, not_op, and_op, or_op, imp_op, equiv_op), Nil, Nil)
  val predef_vars: List[Xov] = List(Xov(Symbol("b"), bool_type, false))

  /**
   * DynamicVariable gives each thread the built-in signature by default; withCurrentSig binds a
   * new value only while its body runs, then restores the old one.
   */
  private val cursig = new DynamicVariable[Currentsig](new Currentsig(predef_sig))
  def currentsig: Currentsig = cursig.value
  def withCurrentSig[A](sig: Signature)(body: => A): A = cursig.withValue(sig.toCurrentsig)(body)
  def withCurrentSig[A](csig: Currentsig)(body: => A): A = cursig.withValue(csig)(body)
  def current_sig_entries(sym: Symbol): List[SigEntry] = currentsig.entries(sym)
}
