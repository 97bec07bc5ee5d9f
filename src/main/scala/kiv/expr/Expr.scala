/*
 * Defines the prover's tree of expressions and programs. PExpr is the root, Expr covers typed
 * terms and formulas, and case classes such as Xov, Ap, the binders, the program formulas and the
 * temporal formulas are the node kinds. Every node implements pmap, which rebuilds it from mapped
 * children and keeps the same object when nothing changed. pparts, vrs, allvrs, sub, beta, replold
 * and subst_trm are generic traversals built on pmap, overridden where binding or assignment
 * changes their meaning. Xov, Op and TyCo instances are created only through companion apply
 * methods that pass each one to GlobalSig.add_cached_entry.
 */
package kiv.expr

import kiv.mvmatch._
import kiv.prog._
import kiv.signature.{DefNewSig, GlobalSig, SigEntry}
import kiv.util.KivType
import kivbasic.util.{StringFct, Typeerror}
import kivbasic.util.Basicfuns.fail
import kivbasic.util.Primitive._
import kivbasic.util.ListFct.Filter2
import scala.collection.mutable.ListBuffer

/** Expressions and programs. `pmap` rebuilds a node from its mapped parts and returns the node
  * itself when every part came back `eq`; the generic traversals are built on it. */
abstract class PExpr extends KivType with PatPExpr with TestsFctPExpr {
  def exprp: Boolean = false
  def ifp: Boolean = false
  def itlifp: Boolean = false
  def whilep: Boolean = false
  def itlwhilep: Boolean = false
  def callp: Boolean = false
  def bcallp: Boolean = false

  def pmap(f: PExpr => PExpr): PExpr
  /**
   * Collects the children by running pmap with a function that records each child and returns it
   * unchanged; since every part comes back eq, pmap builds no new node.
   */
  def pparts: List[PExpr] = { val b = ListBuffer[PExpr](); pmap(p => { b += p; p }); b.toList }

  def repl(varlist: List[Xov], repllist: List[Xov], trp: Boolean): PExpr
  def substflex(varlist: List[Xov], termlist: List[Expr]): PExpr
  def tlsubs(vs: List[Xov], varlist: List[Xov], terlist: List[Expr], selp: Boolean): PExpr
  def subst_trm(cterm: Expr, sterm: Expr): PExpr
  def tysubst(tysub: Map[TyOv, Type]): PExpr
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr
  /**
   * An empty variable list returns this at once, without traversing the tree.
   */
  def substflex_test(vl: List[Xov], tl: List[Expr]): PExpr = if (vl.isEmpty) this else substflex(vl, tl)

  /** free variables added to acc (no duplicates) */
  def vrs(acc: List[Xov]): List[Xov] = pparts.foldLeft(acc)((a, p) => p.vrs(a))
  /** all variables, bound ones included */
  def allvrs(acc: List[Xov]): List[Xov] = pparts.foldLeft(acc)((a, p) => p.allvrs(a))
  /** variables a program may assign */
  def asgvrs(acc: List[Xov]): List[Xov] = acc
  /**
   * vars and free compute the same list; because Xov.vrs appends at the end, variables appear in
   * order of first occurrence.
   */
  def vars: List[Xov] = vrs(Nil)
  def free: List[Xov] = vrs(Nil)
  def allvars: List[Xov] = allvrs(Nil)

  /**
   * Accessors that only some node kinds support call this, so asking the wrong kind fails with a
   * Typeerror naming the class and the member.
   */
  protected def undef(what: String): Nothing = throw Typeerror(List(simpleClassName + "." + what + " undefined"))
}

abstract class Expr extends PExpr with TypeSubstExpr with PatExpr with kiv.spec.ApplyMappingExpr {
  def typ: Type
  override def exprp = true
  /**
   * A plain expression calls no procedures and is flat, so rec_called returns doneprocs untouched.
   */
  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc] = doneprocs
  def is_flat_stm(alreadycalled: List[Proc], apdl: List[Procdecl]): Boolean = true

  /**
   * Leaves have no children, so the default returns the node itself; every node kind with children
   * overrides this.
   */
  def pmap(f: PExpr => PExpr): Expr = this
  def xovp = false
  def app = false
  def instopp = false
  def lambdap = false
  /**
   * truep and falsep use structural equality, so any expression equal to the signature's true or
   * false constant counts.
   */
  def truep: Boolean = this == GlobalSig.true_op
  def falsep: Boolean = this == GlobalSig.false_op
  def fct: Expr = undef("fct")
  def termlist: List[Expr] = undef("termlist")
  /**
   * Defined only where fct and termlist are, that is on Ap; on other nodes it throws through
   * undef.
   */
  def apexprs: List[Expr] = fct :: termlist
  def vl: List[Xov] = undef("vl")
  def lambdaexpr: Expr = undef("lambdaexpr")
  def rawop: NumOp = undef("rawop")
  def exceptions: List[ExceptionSpecification] = undef("exceptions")

  /** capture-avoiding simultaneous substitution, the core of all substitution functions */
  def sub(vl: List[Xov], tl: List[Expr]): Expr =
    // Pushes the substitution into each child, using sub for expression children and substflex for
    // program children. Xov, Binder and WPFma override this because they hold, bind or assign
    // variables.
    pmap { case e: Expr => e.sub(vl, tl) case p => p.substflex(vl, tl) }

  def subst_expr(varlist: List[Xov], termlist: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    // An empty varlist returns this without traversal.
    if (varlist.isEmpty) this else sub(varlist, termlist)
  def subst_expr_test(varlist: List[Xov], termlist: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    subst_expr(varlist, termlist, trp, substeqp)
  def subst(varlist: List[Xov], termlist: List[Expr], trp: Boolean, substeqp: Boolean): Expr = {
    // The length test runs first, so Forall2 only sees lists of equal length. For example, x of
    // type int paired with a boolean term throws a Typeerror.
    if (varlist.length != termlist.length || !Forall2((x: Xov, t: Expr) => x.typ == t.typ, varlist, termlist))
      throw Typeerror(List("subst called with " + varlist.map(_.xovsym.name) + " and terms of other number or types"))
    subst_expr(varlist, termlist, trp, substeqp)
  }
  def subst_expr_reduce(varlist: List[Xov], termlist: List[Expr], trp: Boolean, substeqp: Boolean): Expr =
    subst_expr(varlist, termlist, trp, substeqp).beta
  /**
   * Reduces the children first, then contracts a lambda applied to exactly as many arguments as it
   * binds, and reduces the result again. For example, Ap(λx,y. x, [a, b]) becomes a; a lambda
   * applied to a different number of arguments is left as it is.
   */
  def beta: Expr = pmap { case e: Expr => e.beta case p => p } match {
    case Ap(l: Lambda, args) if l.vl.length == args.length => l.body.sub(l.vl, args).beta
    case e => e
  }
  def repl(varlist: List[Xov], repllist: List[Xov], trp: Boolean): Expr = subst_expr(varlist, repllist, trp, false)
  def repl_test(varlist: List[Xov], repllist: List[Xov], trp: Boolean): Expr = repl(varlist, repllist, trp)
  def substflex(varlist: List[Xov], termlist: List[Expr]): Expr = subst_expr(varlist, termlist, true, false)
  def tlsubs(vs: List[Xov], varlist: List[Xov], terlist: List[Expr], selp: Boolean): Expr =
    subst_expr(varlist, terlist, true, false)

  /** renaming with the checks of Seq.replace_seq */
  def replace(varlist: List[Xov], repllist: List[Xov], tracep: Boolean): Expr = {
    // The two lists must have the same length, contain no duplicates, and pair variables of the
    // identical type object with the same flexibility.
    if (varlist.length != repllist.length || has_duplicates(varlist) || has_duplicates(repllist) ||
        !Forall2((x: Xov, y: Xov) => (x.typ eq y.typ) && x.flexp == y.flexp, varlist, repllist))
      throw Typeerror(List("replace called with " + varlist.map(_.xovsym.name) + " and " + repllist.map(_.xovsym.name)))
    val vs = vars
    // Pairs that map a variable to itself are dropped first, so x↦x never trips the newness test
    // below.
    val (vl1, rl1) = Filter2((x: Xov, y: Xov) => x != y, varlist, repllist)
    // Every target that is not also a source must be absent from the free variables. For example,
    // renaming x to y in f(x, y) throws, while swapping x and y is accepted because both are
    // sources.
    if (!disjoint_eq(detdifference_eq(rl1, vl1), vs))
      throw Typeerror(List("replace called with non-new variables in repllist"))
    repl(vl1, rl1, tracep)
  }

  /** replaces the old-state variables OldXov(x), x in oldlist, by the variables of newlist */
  def replold(oldlist: List[Xov], newlist: List[Xov]): Expr = this match {
    // The inner variable is looked up in oldlist and replaced by the variable at the same position
    // in newlist; a variable not found there leaves the OldXov as it is.
    case OldXov(x) => val i = indexOf_eq(oldlist, x); if (i < 0) this else newlist(i)
    case _ => pmap { case e: Expr => e.replold(oldlist, newlist) case p => p }
  }

  def subst_trm(cterm: Expr, sterm: Expr): Expr =
    // The equality test runs before descending, so a replaced subterm is not searched any further.
    if (this == cterm) sterm else pmap(_.subst_trm(cterm, sterm))

  /**
   * True for a variable or for a chain of applications headed by a variable, for example f(a)(b).
   */
  def unprimedplfmap: Boolean = this match { case _: Xov => true case Ap(f, _) => f.unprimedplfmap case _ => false }
  def top_fctvar: Xov = this match { case x: Xov => x case Ap(f, _) => f.top_fctvar case _ => fail }
  /** for an access form f(a..) and a new value v: (f, f modified at a.. to v) */
  def shift_var_term(v: Expr): (Xov, Expr) = this match {
    case x: Xov => (x, v)
    // Works from the outermost application inward. For f(a)(b) with new value v, the first step
    // builds the modification of f(a) at b to v, and the recursion on f then returns (f, f
    // modified at a to that function).
    case Ap(f, args) => f.shift_var_term(ExprConstrs.mkmodfun(f, args, v))
    case _ => throw Typeerror(List("shift_var_term: no access form"))
  }

  def mvtize_h(ali: List[(Xov, Termmv)]): PatExpr = mvt(ali)
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr = mvt(ali)
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]): PatExpr = mvt(vars.zip(mvs))
  def mvt(ali: List[(Xov, PatExpr)]): PatExpr =
    // When no mapped variable occurs, bound occurrences included, this is returned unchanged, and
    // node kinds without a pattern form are never matched.
    if (!ali.exists(p => contains_eq(allvars, p._1))) this
    else this match {
      case x: Xov => ali.find(_._1 eq x).get._2
      case Ap(f, args) => PatAp(f.mvt(ali), args.map(_.mvt(ali)))
      case b: Binder => PatBinder(b.bindersym, PatVl1(b.vl.map(_.mvt(ali))), b.body.mvt(ali))
      // Any other node kind that contains a mapped variable has no pattern counterpart and throws.
      case _ => throw Typeerror(List("no pattern for " + simpleClassName))
    }
}

private[expr] object Parts {
  /**
   * Keeps the original variable when f maps it to a non-variable, so binder lists and the primed
   * and old-state wrappers always hold variables.
   */
  def xov(f: PExpr => PExpr)(x: Xov): Xov = f(x) match { case y: Xov => y case _ => x }
  /**
   * f must return an Expr for expression children; otherwise the cast throws a ClassCastException.
   */
  def ex(f: PExpr => PExpr)(e: Expr): Expr = f(e).asInstanceOf[Expr]
}
import Parts._

case class Xov private (xovsym: Symbol, typ: Type, flexp: Boolean) extends Expr with TypeSubstXov with SigEntry {
  def flexiblep(): Boolean = flexp
  def statxovp: Boolean = !flexp
  def entrysym = xovsym
  /**
   * The name with its trailing digits removed, for example x12 gives x.
   */
  def prefixsym: Symbol = Symbol(StringFct.trim_final_digits(xovsym.name))
  override def xovp = true
  override def vrs(acc: List[Xov]) = if (contains_eq(acc, this)) acc else acc :+ this
  override def allvrs(acc: List[Xov]) = vrs(acc)
  override def sub(vl: List[Xov], tl: List[Expr]): Expr = subst_xov(vl, tl)
  /**
   * Positional lookup: the variable's index in varlist selects the term in terlist, and a variable
   * not in the list is returned unchanged.
   */
  def subst_xov(varlist: List[Xov], terlist: List[Expr]): Expr = { val i = indexOf_eq(varlist, this); if (i < 0) this else terlist(i) }
  def repl_xov(varlist: List[Xov], repllist: List[Xov]): Xov = { val i = indexOf_eq(varlist, this); if (i < 0) this else repllist(i) }
  override def toString = "Xov(" + xovsym.name + ")"
}
object Xov {
  /**
   * Each new variable is passed to GlobalSig.add_cached_entry, and its result is what callers
   * receive; Op and TyCo follow the same path.
   */
  def apply(xovsym: Symbol, typ: Type, flexp: Boolean): Xov = GlobalSig.add_cached_entry(new Xov(xovsym, typ, flexp))
}

/** operations: signature ops (Op) and literal constants (Numint, Numstring) */
abstract class NumOp extends KivType with TestsFctNumOp {
  def typ: Type
  /**
   * A predicate is a function type whose result is the very bool type object; a constant has an
   * empty argument list.
   */
  def prdp: Boolean = typ.funtypep && (typ.typ eq GlobalSig.bool_type)
  def argtypes: List[Type] = if (typ.funtypep) typ.typelist else Nil
  def optdomain: Option[Expr] = None
  def toInstOp: Expr = InstOp(this, typ)
}

/** opprio: binding strength when printed infix (0 = written as an application f(..)) */
case class Op private (opsym: Symbol, typ: Type, opprio: Int, override val optdomain: Option[Expr]) extends NumOp with SigEntry {
  def entrysym = opsym
  def opstring: String = opsym.name
  /**
   * For a function this is the result type; for a constant it is the constant's own type.
   */
  def targettype: Type = if (typ.funtypep) typ.typ else typ
  def constp: Boolean = !typ.funtypep
  def numeralp = false
}
object Op {
  def apply(opsym: Symbol, typ: Type, opprio: Int, optdomain: Option[Expr]): Op =
    GlobalSig.add_cached_entry(new Op(opsym, typ, opprio, optdomain))
}
case class Numint(numint: BigInt, typ: Type) extends NumOp
case class Numstring(numstring: String, typ: Type) extends NumOp

case class InstOp(override val rawop: NumOp, typ: Type) extends Expr {
  override def instopp = true
  /**
   * Assumes rawop is an Op; for a Numint or a Numstring the accessors below throw a
   * ClassCastException.
   */
  private def op = rawop.asInstanceOf[Op]
  def opsym: Symbol = op.opsym
  def opstring: String = op.opstring
  def entrysym: Symbol = op.entrysym
}

case class Ap(override val fct: Expr, override val termlist: List[Expr]) extends Expr {
  def typ = fct.typ.typ
  override def app = true
  override def pmap(f: PExpr => PExpr): Expr = {
    // Function and arguments are mapped as one list; a new Ap is built only if smapcar hands back
    // a different list.
    val l = apexprs; val r = smapcar(ex(f), l)
    if (r eq l) this else Ap(r.head, r.tail)
  }
}

abstract class Binder extends Expr {
  def body: Expr
  def bindersym: String
  protected def mkbinder(vl: List[Xov], body: Expr): Expr
  /**
   * Rebuilds through the subclass's mkbinder only when a part changed, which lets All, Ex and
   * Lambda share one traversal.
   */
  def Binder(nvl: List[Xov], nbody: Expr): Expr = if ((nvl eq vl) && (nbody eq body)) this else mkbinder(nvl, nbody)
  override def pmap(f: PExpr => PExpr) = Binder(smapcar(xov(f), vl), ex(f)(body))
  /**
   * The free variables are those of the body minus the bound ones.
   */
  override def vrs(acc: List[Xov]) = detunion_eq(acc, detdifference_eq(body.vars, vl))
  override def subst_trm(c: Expr, s: Expr): Expr =
    // If the pattern term mentions a bound variable, no occurrence inside can be that same term,
    // so the binder is returned untouched.
    if (this == c) s else if (!disjoint_eq(c.vars, vl)) this else Binder(vl, body.subst_trm(c, s))
  override def sub(vl0: List[Xov], tl0: List[Expr]): Expr = {
    val bfree = body.vars
    // Keeps only substitutions for variables that are free in the body and not bound here.
    val (vl1, tl1) = Filter2((x: Xov, _: Expr) => !contains_eq(vl, x) && contains_eq(bfree, x), vl0, tl0)
    if (vl1.isEmpty) this
    else {
      val tvs = Vars.vars_exprlist(tl1)
      // Bound variables that occur in the substituted terms would capture them. They get fresh
      // names that avoid the body, term and bound variables, and the renaming joins the same
      // simultaneous substitution; for example, ∀y. x<y with x↦y+1 becomes ∀y'. y+1<y' for some
      // fresh y'.
      val crit = detintersection_eq(vl, tvs)
      val avoid = detunion_eq(detunion_eq(bfree, tvs), vl)
      val nvs = DefNewSig.new_xov_list(crit, avoid, avoid, true)
      Binder(smapcar((x: Xov) => x.repl_xov(crit, nvs), vl), body.sub(crit ::: vl1, nvs ::: tl1))
    }
  }
}
case class All(override val vl: List[Xov], body: Expr) extends Binder {
  def typ = GlobalSig.bool_type
  def bindersym = "∀"
  protected def mkbinder(v: List[Xov], b: Expr) = All(v, b)
}
case class Ex(override val vl: List[Xov], body: Expr) extends Binder {
  def typ = GlobalSig.bool_type
  def bindersym = "∃"
  protected def mkbinder(v: List[Xov], b: Expr) = Ex(v, b)
}
case class Lambda(override val vl: List[Xov], body: Expr) extends Binder {
  /**
   * A lambda's type is the function type from the bound variables' types to the body's type.
   */
  def typ = Type.mkfuntype(vl.map(_.typ), body.typ)
  def bindersym = "λ"
  override def lambdap = true
  override def lambdaexpr = body
  protected def mkbinder(v: List[Xov], b: Expr) = Lambda(v, b)
}

/** program formulas: ⟨prog⟩ fma (Diae), [prog] fma (Box), strong diamond ⟨|prog|⟩ fma (Sdiae) */
abstract class WPFma extends Expr {
  def prog: PExpr
  def fma: Expr
  def typ = GlobalSig.bool_type
  protected def mkwp(p: PExpr, f: Expr, ex: List[ExceptionSpecification]): Expr
  def WPFma(p: PExpr, f: Expr, ex: List[ExceptionSpecification]): Expr =
    if ((p eq prog) && (f eq fma) && (ex eq exceptions)) this else mkwp(p, f, ex)
  override def pmap(f: PExpr => PExpr) = WPFma(f(prog), ex(f)(fma), exceptions)
  /** variables of the program (and those the terms read, if the program changes them) are
    * substituted through fresh copies assigned before the program runs */
  override def sub(vl00: List[Xov], tl00: List[Expr]): Expr = {
    val (pvs, fv) = (prog.vars, vars)
    // Substitutions for variables not free in the whole formula are dropped.
    val (vl0, tl0) = Filter2((x: Xov, _: Expr) => contains_eq(fv, x), vl00, tl00)
    // A substitution goes through a fresh variable when its variable occurs in the program or its
    // term contains a program variable; the rest (vl2) are applied directly to fma.
    val (vl1, tl1) = Filter2((x: Xov, t: Expr) => contains_eq(pvs, x) || !disjoint_eq(t.vars, pvs), vl0, tl0)
    val (vl2, tl2) = Filter2((x: Xov, _: Expr) => !contains_eq(vl1, x), vl0, tl0)
    if (vl0.isEmpty) this
    else if (vl1.isEmpty) WPFma(prog, fma.sub(vl2, tl2), exceptions)
    else {
      val avoid = detunion_eq(allvars, Vars.vars_exprlist(tl0))
      val nvs = DefNewSig.new_xov_list(vl1, avoid, avoid, true)
      // For example, ⟨x := x+1⟩ x > y with x↦a becomes ⟨x' := a; x' := x'+1⟩ x' > y: the fresh
      // copies receive the terms in a parallel assignment placed before the renamed program.
      val asg = Parasg1(Map2((x: Xov, t: Expr) => Asg(x, t), nvs, tl1))
      WPFma(Comp(asg, prog.repl(vl1, nvs, true).asInstanceOf[Prog]), fma.sub(vl1 ::: vl2, nvs ::: tl2), exceptions)
    }
  }
}
case class Diae(prog: PExpr, fma: Expr, override val exceptions: List[ExceptionSpecification]) extends WPFma {
  protected def mkwp(p: PExpr, f: Expr, e: List[ExceptionSpecification]) = Diae(p, f, e)
}
case class Box(prog: PExpr, fma: Expr, override val exceptions: List[ExceptionSpecification]) extends WPFma {
  protected def mkwp(p: PExpr, f: Expr, e: List[ExceptionSpecification]) = Box(p, f, e)
}
case class Sdiae(prog: PExpr, fma: Expr, override val exceptions: List[ExceptionSpecification]) extends WPFma {
  protected def mkwp(p: PExpr, f: Expr, e: List[ExceptionSpecification]) = Sdiae(p, f, e)
}

/** rely-guarantee formulas (no concrete kind is used yet) */
abstract class RGFma extends Expr {
  def rely: Expr
  def guar: Expr
  def inv: Expr
  def optrun: Option[Expr]
  def prog: PExpr
  def fma: Expr
  def RGFma(vl: List[Xov], rely: Expr, guar: Expr, inv: Expr, optrun: Option[Expr], prog: PExpr, fma: Expr,
            exceptions: List[ExceptionSpecification]): Expr
}

abstract class UnaryTLFma extends Expr {
  def fma: Expr
  def typ = GlobalSig.bool_type
  protected def mkunary(f: Expr): Expr
  def UnaryTLFma(f: Expr): Expr = if (f eq fma) this else mkunary(f)
  override def pmap(f: PExpr => PExpr) = UnaryTLFma(ex(f)(fma))
}
/** always (temporal) */
case class Alw(fma: Expr) extends UnaryTLFma { protected def mkunary(f: Expr) = Alw(f) }

abstract class BinaryTLFma extends Expr {
  def fma1: Expr
  def fma2: Expr
  def typ = GlobalSig.bool_type
  def BinaryTLFma(f1: Expr, f2: Expr): Expr
  /**
   * Unlike UnaryTLFma, the rebuild always calls the subclass's BinaryTLFma, which decides whether
   * to reuse the node.
   */
  override def pmap(f: PExpr => PExpr) = BinaryTLFma(ex(f)(fma1), ex(f)(fma2))
}

/** old-state value of a variable */
case class OldXov(xov: Xov) extends Expr {
  def typ = xov.typ
  /**
   * Rebuilds only if the inner variable changed; a non-variable result of f leaves the old
   * variable in place.
   */
  override def pmap(f: PExpr => PExpr) = { val y = Parts.xov(f)(xov); if (y eq xov) this else OldXov(y) }
}
case class Prime(x: Xov) extends Expr {
  def typ = x.typ
  override def pmap(f: PExpr => PExpr) = { val y = xov(f)(x); if (y eq x) this else Prime(y) }
}
case class Dprime(x: Xov) extends Expr {
  def typ = x.typ
  override def pmap(f: PExpr => PExpr) = { val y = xov(f)(x); if (y eq x) this else Dprime(y) }
}
case class Numexpr(numexpr: Expr) extends Expr {
  def typ = numexpr.typ
  override def pmap(f: PExpr => PExpr) = { val e = ex(f)(numexpr); if (e eq numexpr) this else Numexpr(e) }
}
/** the values of vl after running prog */
case class Varprogexpr(override val vl: List[Xov], prog: PExpr) extends Expr {
  def typ = GlobalSig.bool_type
  /**
   * The bound variables and the program are mapped separately, and a new node is built only if
   * either changed.
   */
  override def pmap(f: PExpr => PExpr) = {
    val v = smapcar(xov(f), vl); val p = f(prog)
    if ((v eq vl) && (p eq prog)) this else Varprogexpr(v, p)
  }
}
case object Laststep extends Expr { def typ = GlobalSig.bool_type }
case object Blocked extends Expr { def typ = GlobalSig.bool_type }
/** the last step ended with exception excsym */
case class LastExc(excsym: Symbol) extends Expr { def typ = GlobalSig.bool_type }

/** exception specification of a program formula: the formula that must hold when the program
  * ends with exception excop (None: any other exception) */
case class ExceptionSpecification(excop: Option[Op], exfma: Expr) {
  def tysubst(tysub: Map[TyOv, Type]): ExceptionSpecification = {
    // Returns this when the formula is unchanged by the type substitution.
    val f = exfma.tysubst(tysub); if (f eq exfma) this else ExceptionSpecification(excop, f)
  }
}
object ExceptionSpecification {
  val default_dia: List[ExceptionSpecification] = Nil
}

/** a function applied to arguments that may be programs, evaluated left to right */
case class PAp(fct: Expr, papargs: List[PExpr]) extends PExpr with FreePAp {
  def papexprs: List[PExpr] = fct :: papargs
  def pmap(f: PExpr => PExpr): PAp = {
    val l = papexprs; val r = smapcar(f, l)
    // The head must still be an Expr after mapping; otherwise the cast throws.
    if (r eq l) this else PAp(r.head.asInstanceOf[Expr], r.tail)
  }
  /**
   * The variables assigned are those that any argument may assign, in order.
   */
  override def asgvrs(acc: List[Xov]) = papargs.foldLeft(acc)((a, p) => p.asgvrs(a))
  def rec_called(d: List[Proc], apdl: List[Procdecl], f: Boolean) =
    // Only program arguments are searched for called procedures, since plain expressions call
    // none.
    papargs.filterNot(_.exprp).foldLeft(d)((a, p) => p.rec_called(a, apdl, f))
  def is_flat_stm(a: List[Proc], apdl: List[Procdecl]) = papargs.forall(p => p.exprp || p.is_flat_stm(a, apdl))
  def repl(vl: List[Xov], rl: List[Xov], trp: Boolean) = pmap(_.repl(vl, rl, trp))
  def substflex(vl: List[Xov], tl: List[Expr]) = pmap(_.substflex(vl, tl))
  def tlsubs(vs: List[Xov], vl: List[Xov], tl: List[Expr], selp: Boolean) = pmap(_.tlsubs(vs, vl, tl, selp))
  def subst_trm(c: Expr, s: Expr) = pmap(_.subst_trm(c, s))
  def tysubst(m: Map[TyOv, Type]) = pmap(_.tysubst(m))
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr =
    // A PAp has no pattern form: it throws if any mapped variable occurs in it, and otherwise
    // returns itself.
    if (ali.exists(p => contains_eq(allvars, p._1))) undef("mvtize_h_pexpr") else this
}

case class TyCo private (tycosym: Symbol, tycoarity: Int) extends SigEntry {
  def entrysym = tycosym
  def sortsym: Symbol = tycosym
  /**
   * True only for the built-in function and tuple type constructors, compared by reference.
   */
  def predeftycop: Boolean = (tycosym eq GlobalSig.funtycosym) || (tycosym eq GlobalSig.tuptycosym)
  /**
   * For example, a constructor of arity 2 gives itself applied to the type variables a1 and a2.
   */
  def toPolysort: Type = Type.mktyap(this, (1 to tycoarity).toList.map(i => Type.mktyov(Symbol("a" + i))))
}
object TyCo {
  def apply(tycosym: Symbol, tycoarity: Int): TyCo = GlobalSig.add_cached_entry(new TyCo(tycosym, tycoarity))
}

object Funtype {
  def unapply(t: Type): Option[(List[Type], Type)] = if (t.funtypep) Some((t.typelist, t.typ)) else None
}
object Tupletype {
  def unapply(t: Type): Option[List[Type]] = if (t.tupletypep) Some(t.typeargs) else None
}
