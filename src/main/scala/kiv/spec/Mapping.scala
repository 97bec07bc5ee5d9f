/*
 * Applies a signature mapping to types, expressions and sequents. Sorts map to lists of types with
 * a restriction and an equivalence, operations map to a term or a procedure, and variables map to
 * lists of variables. A Sigmap carries the fixed sort and op maps plus a variable map and a
 * used-variable list that grow as fresh variables are made. map_h walks an expression;
 * procedure-mapped operations append calls to a buffer, which map_expr turns into one composed
 * program and fma wraps around the formula as diamonds.
 */
package kiv.spec

import kiv.expr._
import kiv.module.{Exprorproc, Isexpr, Isproc}
import scala.collection.mutable.ListBuffer
import kiv.prog.{Comp, Prog, Proc}
import kiv.prog.ProgConstrs.{mkapl, mkasg, mkcall, mkparasg1}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.parser.Machine1
import kiv.printer.Prettyprint.xpp
import kivbasic.util.Typeerror

/* A sort maps to target types, with a restriction (unary predicate or lambda) and an equivalence
 * (binary); both are GlobalSig.true_op when absent. */
sealed abstract class Symmap
case class Sortmap(sort: TyCo, types: List[Type], restr: Expr, eq: Expr, comment: String) extends Symmap
case class Varmap(vari: Xov, vs: List[Xov], comment: String) extends Symmap
case class Opmap(op: Op, mes: List[Exprorproc], comment: String) extends Symmap
case class Procmap(proc: Proc, targetproc: Proc, comment: String) extends Symmap

case class MappedSort(types: List[Type], restrexpr: Expr, eqexpr: Expr, typevars: List[TyOv])

case class Mapping(symmaplist: List[Symmap]) {
  /**
   * Built from the list on first use; if a symbol is mapped twice, toMap keeps the later entry.
   * Sort entries get no type variables.
   */
  lazy val sortmap: Map[TyCo, MappedSort] = symmaplist.collect { case Sortmap(so, tys, r, e, _) => so -> MappedSort(tys, r, e, Nil) }.toMap
  lazy val opmap: Map[Op, List[Exprorproc]] = symmaplist.collect { case Opmap(op, mes, _) => op -> mes }.toMap
  lazy val varmap: Map[Xov, List[Xov]] = symmaplist.collect { case Varmap(x, vs, _) => x -> vs }.toMap
}

/** The working map of one application: fixed sort and op maps plus a growing variable store. */
class Sigmap(val sortmap: Map[TyCo, MappedSort], val opmap: Map[Op, List[Exprorproc]], specvars: List[Xov],
             var varmap: Map[Xov, List[Xov]], var usedvars: List[Xov]) {
  /**
   * varmap and usedvars are immutable values held in vars, so the copy grows independently of the
   * original.
   */
  def copyvars: Sigmap = new Sigmap(sortmap, opmap, specvars, varmap, usedvars)
  /**
   * The fresh variable avoids the spec variables and every used one, then joins usedvars so later
   * calls avoid it too.
   */
  def newvar(ty: Type, flexp: Boolean): Xov = {
    val x = Variables.get_new_var_for_type(ty, flexp, specvars, usedvars, true)
    usedvars = x :: usedvars
    x
  }
  /**
   * Results are cached per variable. A variable whose type does not change maps to itself and is
   * marked used. Otherwise it gets one fresh variable per target type, so x : s with s ↦ (nat,
   * nat) becomes two fresh nat variables.
   */
  def map_xov(x: Xov): List[Xov] = varmap.getOrElse(x, {
    val tys = x.typ.ap_hmap(sortmap)
    val vs = if (tys == List(x.typ)) { usedvars = x :: usedvars; List(x) } else tys.map(newvar(_, x.flexiblep()))
    varmap += (x -> vs)
    vs
  })
  def gen_and_add_varmap(ty: Type): (Xov, List[Xov]) = { val x = newvar(ty, false); (x, map_xov(x)) }
  def gen_and_add_varmaps_for_types(tys: List[Type]): List[(Xov, List[Xov])] = tys.map(gen_and_add_varmap)
}
object Sigmap {
  /**
   * Starts usedvars with every target variable of the explicit variable map, so fresh names never
   * clash with them.
   */
  def apply(m: Mapping, actvars: List[Xov]): Sigmap = new Sigmap(m.sortmap, m.opmap, actvars, m.varmap, m.varmap.values.flatten.toList)
}

object ApplyMapping {
  def single(tys: List[Type], ty: Type): Type =
    if (tys.length == 1) tys.head else throw Typeerror("Type " + xpp(ty) + " is mapped to several types, which is not supported here")
  /**
   * A lambda is beta-reduced by substituting the arguments for its variables; any other function
   * is applied.
   */
  def apply_fct(f: Expr, args: List[Expr]): Expr = if (f.lambdap) f.lambdaexpr.subst(f.vl, args, false, false) else ExprConstrs.mkap(f, args)
  private def mapped_sort(ty: Type, hmap: Sigmap): Option[MappedSort] = if (ty.tyapp) hmap.sortmap.get(ty.tyco) else None

  /**
   * A restriction is only produced for a mapped sort whose restriction is not true; otherwise the
   * result is true_op.
   */
  def restr_for_type(ty: Type, optvarmap: Option[(Xov, List[Xov])], hmap: Sigmap): Expr = (mapped_sort(ty, hmap), optvarmap) match {
    case (Some(ms), Some((_, vs))) if ms.restrexpr != GlobalSig.true_op => apply_fct(ms.restrexpr, vs)
    case _ => GlobalSig.true_op
  }
  private def restrs(vl: List[Xov], hmap: Sigmap): List[Expr] =
    vl.map(x => restr_for_type(x.typ, Some((x, hmap.map_xov(x))), hmap)).filterNot(_ == GlobalSig.true_op)

  /** The mapped term: the program computing it (operations mapped to procedures, run in order) and its output terms. */
  def map_expr(e: Expr, hmap: Sigmap): (Option[Prog], List[Expr]) = {
    val progs = ListBuffer[Prog]()
    val ts = map_h(e, hmap, progs)
    (progs.reduceOption(Comp(_, _)), ts)
  }
  private def term(e: Expr, hmap: Sigmap, progs: ListBuffer[Prog]): Expr = map_h(e, hmap, progs) match {
    case List(t) => t
    case _ => throw Typeerror("The mapping turns " + xpp(e) + " into a tuple, which is not supported here")
  }
  /** A mapped formula: the programs of its procedure-mapped terms become diamonds around it. */
  def fma(e: Expr, hmap: Sigmap): Expr = {
    val progs = ListBuffer[Prog]()
    val f = term(e, hmap, progs)
    // foldRight makes the first program the outermost, so [p1, p2] around f gives ⟨p1⟩⟨p2⟩ f.
    progs.foldRight(f)((p, g) => ExprConstrs.mkdia(p, g, ExceptionSpecification.default_dia))
  }

  private def map_h(e: Expr, hmap: Sigmap, progs: ListBuffer[Prog]): List[Expr] = e match {
    case x: Xov => hmap.map_xov(x)
    // Both sides are mapped first, left before right, so their calls enter progs in that order. A
    // mapped sort's non-trivial equivalence then replaces =.
    case Ap(InstOp(op, _), List(a, b)) if op eq GlobalSig.eq_rop =>
      val (a1, b1) = (term(a, hmap, progs), term(b, hmap, progs))
      mapped_sort(a.typ, hmap) match {
        case Some(ms) if ms.eqexpr != GlobalSig.true_op => List(apply_fct(ms.eqexpr, List(a1, b1)))
        case _ => List(Exprfuns.mkeq(a1, b1))
      }
    case InstOp(op: Op, ty) => map_opap(op, ty, Nil, hmap, progs)
    case Ap(InstOp(op: Op, ty), args) => map_opap(op, ty, args.map(term(_, hmap, progs)), hmap, progs)
    case _: InstOp => List(e)
    case Ap(f, args) => List(ExprConstrs.mkap(term(f, hmap, progs), args.map(term(_, hmap, progs))))
    case All(vl, body) =>
      // restrs runs before the body, so the bound variables get their mapped variables first. fma
      // keeps the body's calls inside the quantifier.
      val (rs, f1) = (restrs(vl, hmap), fma(body, hmap))
      // For ∀ the restrictions become the premise of an implication; for ∃ they are conjoined with
      // the body.
      List(All(vl.flatMap(hmap.map_xov), if (rs.isEmpty) f1 else FormulaPattern.Imp(FormulaFct.mkrawconjunction(rs), f1)))
    case Ex(vl, body) =>
      val (rs, f1) = (restrs(vl, hmap), fma(body, hmap))
      List(Ex(vl.flatMap(hmap.map_xov), FormulaFct.mkrawconjunction(rs :+ f1)))
    case Lambda(vl, body) => List(Lambda(vl.flatMap(hmap.map_xov), fma(body, hmap)))
    case _ => throw Typeerror("A mapping cannot be applied to " + xpp(e))
  }

  private def map_opap(op: Op, ty: Type, args: List[Expr], hmap: Sigmap, progs: ListBuffer[Prog]): List[Expr] = hmap.opmap.get(op) match {
    case Some(List(Isexpr(t))) => List(if (args.isEmpty) t else apply_fct(t, args))
    case Some(List(Isproc(p))) =>
      // Output parameters become fresh variables. A unit procedure yields its outputs as the
      // terms; otherwise its result is assigned to a fresh variable r, which is the term.
      val outs = p.proctype.moutparams.map(hmap.newvar(_, false))
      val call = mkcall(p, mkapl(args, Nil, outs))
      if (p.proctype.resulttype == GlobalSig.unit_type) { progs += call; outs }
      else { val r = hmap.newvar(p.proctype.resulttype, false); progs += mkparasg1(List(mkasg(r, call))); List(r) }
    case Some(_) => throw Typeerror("Operation " + op.opsym.name + " is mapped to several terms, which is not supported here")
    case None =>
      // An operation that is not mapped is kept, with its type mapped, and that type must map to a
      // single type.
      val iop = InstOp(op, single(ty.ap_hmap(hmap.sortmap), ty))
      List(if (args.isEmpty) iop else ExprConstrs.mkap(iop, args))
  }

  def map_seq(seq: Seq, hmap: Sigmap, restrp: Boolean): List[Seq] = {
    // Variables whose type stays the same are mapped first, so they claim their own names before
    // fresh names are chosen and no fresh variable can take one of them.
    val (same, other) = (seq.ant ::: seq.suc).flatMap(_.allvars).distinct.partition(x => x.typ.ap_hmap(hmap.sortmap) == List(x.typ))
    (same ::: other).foreach(hmap.map_xov)
    // With restrp, the restrictions of the free variables go in front of the antecedent.
    val pre = if (restrp) restrs(seq.free, hmap) else Nil
    List(Seq(pre ::: seq.ant.map(fma(_, hmap)), seq.suc.map(fma(_, hmap))))
  }
}

trait ApplyMappingSeq { this: Seq =>
  def apply_hmap(h: Sigmap, restrp: Boolean): List[Seq] = ApplyMapping.map_seq(this, h, restrp)
  /** Maps a parameter axiom into the actual spec; restrictions of its free variables become antecedents. */
  def apply_mapping_proofobl(m: Mapping, vars: List[Xov], actvars: List[Xov]): List[Seq] = apply_hmap(Sigmap(m, actvars), true)
  def apply_mapping_seq_ext(m: Mapping, genvars: List[Xov], actvars: List[Xov], restrp: Boolean): (List[Seq], Sigmap) = {
    // The Sigmap is returned so the caller can read the variable map that mapping the sequent
    // built.
    val h = Sigmap(m, actvars)
    (apply_hmap(h, restrp), h)
  }
}

trait ApplyMappingExpr { this: Expr =>
  def ap_hmap_expr(h: Sigmap): (Option[Prog], List[Expr]) = ApplyMapping.map_expr(this, h)
}

trait ApplyMappingType { this: Type =>
  def ap_hmap(sm: Map[TyCo, MappedSort]): List[Type] =
    // Type variables stay as they are. A function type may spread over more argument types, but
    // its result must map to one type; s → bool with s ↦ (nat, nat) gives (nat, nat) → bool.
    if (tyovp) List(this)
    else if (funtypep) List(Type.mkfuntype(typelist.flatMap(_.ap_hmap(sm)), ApplyMapping.single(typ.ap_hmap(sm), typ)))
    else {
      val args = typeargs.map(t => ApplyMapping.single(t.ap_hmap(sm), t))
      sm.get(tyco) match {
        // The mapped sort's type variables are replaced, in order, by the already mapped type
        // arguments.
        case Some(ms) => ms.types.map(_.tysubst(ms.typevars.zip(args).toMap))
        case None => List(if (args == typeargs) this else Type.mktyap(tyco, args))
      }
    }
  /**
   * True when each sort of the type is unmapped, or is mapped to exactly one polysort type with no
   * restriction and no equivalence.
   */
  def mappedToSortsWithoutRestrEq(sm: Map[TyCo, MappedSort]): Boolean = sorts_of_type.forall(so => sm.get(so).forall(ms =>
    ms.types.length == 1 && ms.types.head.polysortp && ms.restrexpr == GlobalSig.true_op && ms.eqexpr == GlobalSig.true_op))
}

/**
 * These traits are empty and add no members to Type or Machine1.
 */
trait ApplyMorphismType { this: Type => }
trait MorphismFctType { this: Type => }
/** The recursive state and submachine collections of Machine1 take their result types from here. */
trait ApplyMappingMachine1 { this: Machine1 => }
trait ApplyMorphismMachine1 { this: Machine1 => }
