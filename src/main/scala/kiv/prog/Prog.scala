/*
 * Defines the program syntax tree and its generic traversal. Each construct's `pmap` applies a
 * function to its direct parts, compares every result with the old part by reference, and returns
 * `this` when all match, so unchanged subtrees are shared. Type substitution and term replacement
 * in `Prog` are built on `pmap`, and `Assign`, `Vdecl`, `Apl`, `MatchCase` and `ExceptionHandler`
 * have their own mapping methods for it. Binding constructs (`Let`, `Choose`, `Forall`,
 * `MatchCase`) override `vrs` or `asgvrs` to remove their bound variables. `DLp` is false for
 * constructs with parallel or synchronising behaviour.
 */
package kiv.prog

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.mvmatch.{PatPExpr, PatProg, Termmv}
import kivbasic.util.Primitive._

/** Programs. Each construct implements `pmap` (rebuild from mapped parts, `this` when nothing
  * changed); variables, type substitution and term replacement are generic over it. */
abstract class Prog extends PExpr with SubstReplProg with TestsFctProg with PatProg {
  def pmap(f: PExpr => PExpr): Prog
  def tysubst(tysub: Map[TyOv, Type]): Prog = pmap(_.tysubst(tysub))
  /**
   * An empty substitution returns `this` without walking the tree.
   */
  def typesubst(tysub: Map[TyOv, Type]): Prog = if (tysub.isEmpty) this else tysubst(tysub)
  def subst_trm(cterm: Expr, sterm: Expr): Prog = pmap(_.subst_trm(cterm, sterm))
  /**
   * By default the accumulator is threaded through `pparts` in order, and each part adds its
   * assigned variables.
   */
  override def asgvrs(acc: List[Xov]): List[Xov] = pparts.foldLeft(acc)((a, p) => p.asgvrs(a))
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr =
    // Any pair whose variable occurs in `allvars` goes to `undef`; otherwise the program is
    // returned unchanged.
    if (ali.exists(p => contains_eq(allvars, p._1))) undef("mvtize_h_pexpr") else this
  /** a sequential program (no parallel or interleaved parts) */
  def DLp: Boolean = pparts.forall { case p: Prog => p.DLp case _ => true }

  /**
   * These accessors fail through `undef` unless a construct overrides them, so reading, for
   * example, `bxp` of a `Comp` is an error.
   */
  def assignlist1: List[Assign] = undef("assignlist1")
  def fma: Expr = undef("fma")
  def bxp: PExpr = undef("bxp")
  def prog: Prog = undef("prog")
  def prog1: Prog = undef("prog1")
  def prog2: Prog = undef("prog2")
  def vdl: List[Vdecl] = undef("vdl")
  def apl: Apl = undef("apl")
  def proc: Proc = undef("proc")
  def optProg: Option[Prog] = undef("optProg")
  def returnexpr: Option[PExpr] = undef("returnexpr")
  def body: Prog = undef("body")
  /**
   * Folds `vrs` over the assignments; because it reads `assignlist1`, it works only on a
   * `Parasg1`.
   */
  def vrs_parasg1(acc: List[Xov]): List[Xov] = assignlist1.foldLeft(acc)((a, asg) => asg.vrs(a))
}

private[prog] object P {
  /**
   * The result is cast, so `f` must map programs to programs and expressions to expressions, or a
   * ClassCastException follows.
   */
  def pg(f: PExpr => PExpr)(p: Prog): Prog = f(p).asInstanceOf[Prog]
  def ex(f: PExpr => PExpr)(e: Expr): Expr = f(e).asInstanceOf[Expr]
  /**
   * If `f` turns a variable into something other than an `Xov`, the old variable is kept, so
   * binder and target positions always hold variables.
   */
  def xv(f: PExpr => PExpr)(x: Xov): Xov = f(x) match { case y: Xov => y case _ => x }
  /**
   * Compares elements pairwise by reference; `lazyZip` stops at the shorter list, so only common
   * positions are compared.
   */
  def same(l1: List[AnyRef], l2: List[AnyRef]): Boolean = l1.lazyZip(l2).forall(_ eq _)
  /**
   * Returns the original `Option` object when the content is unchanged, so callers can test the
   * result with `eq`.
   */
  def opt[A <: AnyRef](g: A => A)(o: Option[A]): Option[A] = o match {
    case Some(a) => val b = g(a); if (b eq a) o else Some(b)
    case None => o
  }
}
import P._

/**
 * Leaves have no mapped parts; this also holds for `Throw0`, whose exception and label are never
 * passed to `f`.
 */
abstract class Leaf extends Prog { def pmap(f: PExpr => PExpr): Prog = this }
case object Skip extends Leaf
case object Abort extends Leaf
case object Pblocked extends Leaf

case class Parasg1(override val assignlist1: List[Assign]) extends Prog {
  /**
   * A new node is built only when the mapped list is not the original list by reference.
   */
  def pmap(f: PExpr => PExpr) = { val r = smapcar((a: Assign) => a.amap(f), assignlist1); if (r eq assignlist1) this else Parasg1(r) }
  /**
   * Adds only the target variables; variables read in the assigned terms are not counted as
   * assigned.
   */
  override def asgvrs(acc: List[Xov]) = detunion_eq(acc, assignlist1.map(_.vari))
}

abstract class BinaryProg extends Prog {
  def BinaryProg(p1: Prog, p2: Prog): Prog
  /**
   * Both sides are always mapped; the subclass's `BinaryProg` decides whether `this` can be
   * reused.
   */
  def pmap(f: PExpr => PExpr) = BinaryProg(pg(f)(prog1), pg(f)(prog2))
}
case class Comp(override val prog1: Prog, override val prog2: Prog) extends BinaryProg {
  def BinaryProg(p1: Prog, p2: Prog) = if ((p1 eq prog1) && (p2 eq prog2)) this else Comp(p1, p2)
}
/** nondeterministic choice */
abstract class AnyPor extends BinaryProg
/** parallel composition */
abstract class AnyPar extends BinaryProg { override def DLp = false }

abstract class AnyIf extends Prog {
  def optprog2: Option[Prog]
  /**
   * A missing else branch reads as `Skip`.
   */
  override def prog2: Prog = optprog2.getOrElse(Skip)
  def AnyIf(b: PExpr, p1: Prog, op2: Option[Prog]): Prog
  def pmap(f: PExpr => PExpr) = AnyIf(f(bxp), pg(f)(prog1), opt(pg(f))(optprog2))
}
case class If(override val bxp: PExpr, override val prog1: Prog, optprog2: Option[Prog]) extends AnyIf {
  override def ifp = true
  def AnyIf(b: PExpr, p1: Prog, op2: Option[Prog]) =
    // `orNull` turns both options into a reference or null, so None against None counts as
    // unchanged and Some(p) against Some(p) counts as unchanged when p is the same object.
    if ((b eq bxp) && (p1 eq prog1) && (op2.orNull eq optprog2.orNull)) this else If(b, p1, op2)
}

abstract class AnyWhile extends Prog {
  def AnyWhile(b: PExpr, p: Prog): Prog
  def pmap(f: PExpr => PExpr) = AnyWhile(f(bxp), pg(f)(prog))
}
case class While(override val bxp: PExpr, override val prog: Prog) extends AnyWhile {
  override def whilep = true
  def AnyWhile(b: PExpr, p: Prog) = if ((b eq bxp) && (p eq prog)) this else While(b, p)
}

/** declared variables bind in the body (not in the initial terms) */
abstract class AnyLet extends Prog {
  def AnyLet(vdl: List[Vdecl], p: Prog): Prog
  def pmap(f: PExpr => PExpr) = AnyLet(smapcar((v: Vdecl) => v.vmap(f), vdl), pg(f)(prog))
  override def vrs(acc: List[Xov]) =
    // Terms of the declarations are outside the binding, but the body is inside it. For let x = x
    // + 1 in y := x the result holds x (from the term) and y, while the x used in the body is
    // removed.
    detunion_eq(vdl.foldLeft(acc)((a, v) => v.term_vrs(a)), detdifference_eq(prog.vars, vdl.map(_.vari)))
  /**
   * Assignments to locally declared variables are not visible outside the `Let`.
   */
  override def asgvrs(acc: List[Xov]) = detunion_eq(acc, detdifference_eq(prog.asgvrs(Nil), vdl.map(_.vari)))
}
case class Let(override val vdl: List[Vdecl], override val prog: Prog) extends AnyLet {
  def AnyLet(v: List[Vdecl], p: Prog) = if ((v eq vdl) && (p eq prog)) this else Let(v, p)
}

/** choose vl with simplebxp in prog ifnone prog2: vl binds in simplebxp and prog */
abstract class AnyChoose extends Prog {
  def choosevl: List[Xov]
  def simplebxp: Expr
  def vl: List[Xov] = choosevl
  def AnyChoose(vl: List[Xov], bx: Expr, p: Prog, p2: Prog): Prog
  /**
   * The bound variables go through `xv`, so they remain variables after mapping.
   */
  def pmap(f: PExpr => PExpr) = AnyChoose(smapcar(xv(f), choosevl), ex(f)(simplebxp), pg(f)(prog), pg(f)(prog2))
  /**
   * The condition and `prog` lie in the scope of `choosevl`, so their variables lose `choosevl`;
   * `prog2`, the ifnone branch, is added afterwards without removal.
   */
  override def vrs(acc: List[Xov]) = prog2.vrs(detunion_eq(acc, detdifference_eq(simplebxp.vrs(prog.vars), choosevl)))
  override def asgvrs(acc: List[Xov]) = prog2.asgvrs(detunion_eq(acc, detdifference_eq(prog.asgvrs(Nil), choosevl)))
}
case class Choose(choosevl: List[Xov], simplebxp: Expr, override val prog: Prog, override val prog2: Prog) extends AnyChoose {
  def AnyChoose(v: List[Xov], b: Expr, p: Prog, p2: Prog) =
    if ((v eq choosevl) && (b eq simplebxp) && (p eq prog) && (p2 eq prog2)) this else Choose(v, b, p, p2)
}

case class Forall(vl: List[Xov], bx: Expr, override val prog: Prog, orgf: Boolean) extends Prog {
  def pmap(f: PExpr => PExpr) = {
    val (v, b, p) = (smapcar(xv(f), vl), ex(f)(bx), pg(f)(prog))
    if ((v eq vl) && (b eq bx) && (p eq prog)) this else Forall(v, b, p, orgf)
  }
  /**
   * `vl` binds in both `bx` and the body; `orgf` has no effect on variables.
   */
  override def vrs(acc: List[Xov]) = detunion_eq(acc, detdifference_eq(bx.vrs(prog.vars), vl))
  override def DLp = false
}

abstract class UnaryProg extends Prog {
  def UnaryProg(p: Prog): Prog
}
/** iteration */
case class Pstar(override val prog: Prog) extends UnaryProg {
  def UnaryProg(p: Prog) = if (p eq prog) this else Pstar(p)
  def pmap(f: PExpr => PExpr) = UnaryProg(pg(f)(prog))
}
/** run prog when cond holds */
case class When(cond: Expr, override val prog: Prog) extends UnaryProg {
  /**
   * Replacing only the body keeps `cond`, while `pmap` below maps both.
   */
  def UnaryProg(p: Prog) = if (p eq prog) this else When(cond, p)
  def pmap(f: PExpr => PExpr) = { val (c, p) = (ex(f)(cond), pg(f)(prog)); if ((c eq cond) && (p eq prog)) this else When(c, p) }
  override def DLp = false
}

case class Loop(override val prog: Prog, cxp: Expr) extends Prog {
  def pmap(f: PExpr => PExpr) = { val (p, c) = (pg(f)(prog), ex(f)(cxp)); if ((p eq prog) && (c eq cxp)) this else Loop(p, c) }
}

case class Apl(avalueparams: List[PExpr], avarparams: List[Expr], aoutparams: List[Expr]) {
  def amap(f: PExpr => PExpr): Apl = {
    val (a, b, c) = (smapcar(f, avalueparams), smapcar(ex(f), avarparams), smapcar(ex(f), aoutparams))
    if ((a eq avalueparams) && (b eq avarparams) && (c eq aoutparams)) this else Apl(a, b, c)
  }
  /**
   * Only var and out arguments for which `unprimedplfmap` holds add their `top_fctvar`; other
   * arguments add nothing.
   */
  def asgvrs(acc: List[Xov]): List[Xov] = (avarparams ::: aoutparams).foldLeft(acc)((a, e) => orvar(e, a))
  private def orvar(e: Expr, acc: List[Xov]) = if (e.unprimedplfmap) detunion_eq(acc, List(e.top_fctvar)) else acc
}
case class Call(override val proc: Proc, override val apl: Apl) extends Prog {
  override def callp = true
  def pmap(f: PExpr => PExpr) = { val a = apl.amap(f); if (a eq apl) this else Call(proc, a) }
  /**
   * Assigned variables of the value arguments are collected first, then those of the var and out
   * arguments.
   */
  override def asgvrs(acc: List[Xov]) = apl.asgvrs(avalasg(acc))
  private def avalasg(acc: List[Xov]) = apl.avalueparams.foldLeft(acc)((a, p) => p.asgvrs(a))
}
/** call with a bound on the recursion depth */
case class Bcall(override val proc: Proc, override val apl: Apl, cxp: Expr) extends Prog {
  override def bcallp = true
  def pmap(f: PExpr => PExpr) = { val (a, c) = (apl.amap(f), ex(f)(cxp)); if ((a eq apl) && (c eq cxp)) this else Bcall(proc, a, c) }
  /**
   * Only var and out arguments are inspected, not value arguments.
   */
  override def asgvrs(acc: List[Xov]) = apl.asgvrs(acc)
}
/** call of a procedure the parser has not resolved yet */
case class Precall(precallsym: Symbol, override val apl: Apl) extends Prog {
  def pmap(f: PExpr => PExpr) = { val a = apl.amap(f); if (a eq apl) this else Precall(precallsym, a) }
}

case class TryCatch(override val prog: Prog, handlers: List[ExceptionHandler]) extends Prog {
  def pmap(f: PExpr => PExpr) = {
    val (p, h) = (pg(f)(prog), smapcar((e: ExceptionHandler) => e.hmap(f), handlers))
    if ((p eq prog) && (h eq handlers)) this else TryCatch(p, h)
  }
}
/** handler for exception excop (None: every exception) */
case class ExceptionHandler(excop: Option[Op], prog: Prog) {
  /**
   * The exception operation is kept; only the handler body is mapped.
   */
  def hmap(f: PExpr => PExpr): ExceptionHandler = { val p = pg(f)(prog); if (p eq prog) this else ExceptionHandler(excop, p) }
  def repl(vl: List[Xov], rl: List[Xov], trp: Boolean): ExceptionHandler = hmap(_.repl(vl, rl, trp))
  def substflex(vl: List[Xov], tl: List[Expr]): ExceptionHandler = hmap(_.substflex(vl, tl))
  def tlsubs(vs: List[Xov], vl: List[Xov], tl: List[Expr], selp: Boolean): ExceptionHandler = hmap(_.tlsubs(vs, vl, tl, selp))
}
case class Throw0(excop: Op, throwlabel: Option[Symbol]) extends Leaf

case class MatchProg(matchvar: Xov, matchcases: List[MatchCase]) extends Prog {
  def pmap(f: PExpr => PExpr) = {
    val (m, c) = (xv(f)(matchvar), smapcar((mc: MatchCase) => mc.cmap(f), matchcases))
    if ((m eq matchvar) && (c eq matchcases)) this else MatchProg(m, c)
  }
  /**
   * Collects the match variable first, then each case's free variables in order.
   */
  override def vrs(acc: List[Xov]) = matchcases.foldLeft(matchvar.vrs(acc))((a, c) => c.vrs(a))
}
/** the variables of matchPat are bound in prog */
case class MatchCase(matchPat: Expr, prog: Prog) extends AllvarsMatchCase {
  def cmap(f: PExpr => PExpr): MatchCase = {
    val (m, p) = (ex(f)(matchPat), pg(f)(prog)); if ((m eq matchPat) && (p eq prog)) this else MatchCase(m, p)
  }
  /**
   * Pattern variables bind in the body, so they are removed from the body's variables, and the
   * pattern adds nothing itself.
   */
  def vrs(acc: List[Xov]): List[Xov] = detunion_eq(acc, detdifference_eq(prog.vars, matchPat.vars))
  /** drops the pairs of pattern variables and renames pattern variables the terms would capture */
  private def bound(vl: List[Xov], tl: List[Expr], g: (Prog, List[Xov], List[Expr]) => Prog): MatchCase = {
    val pvs = matchPat.vars
    val (vl1, tl1) = SubstRepl.remove_substs_for_vars(vl, tl, pvs)
    val crit = detintersection_eq(pvs, Vars.vars_exprlist(tl1))
    val avoid = detunion_eq(prog.allvars, Vars.vars_exprlist(tl1))
    val nvs = kiv.signature.DefNewSig.new_xov_list(crit, avoid, avoid, true)
    val (m, p) = (matchPat.repl(crit, nvs, true), g(prog.repl_test(crit, nvs, true), vl1, tl1))
    if ((m eq matchPat) && (p eq prog)) this else MatchCase(m, p)
  }
  /**
   * For renaming, the replacement terms are variables, so the list is cast back to `List[Xov]`.
   */
  def repl(vl: List[Xov], rl: List[Xov], trp: Boolean): MatchCase = bound(vl, rl, (p, v, t) => p.repl_test(v, t.asInstanceOf[List[Xov]], trp))
  def substflex(vl: List[Xov], tl: List[Expr]): MatchCase = bound(vl, tl, (p, v, t) => p.substflex(v, t))
  def tlsubs(vs: List[Xov], vl: List[Xov], tl: List[Expr], selp: Boolean): MatchCase = bound(vl, tl, (p, v, t) => p.tlsubs(vs, v, t, selp))
}

/** interleaving of prog1 and prog2 with labels */
case class IntPar(lbl1: Expr, override val prog1: Prog, lbl2: Expr, override val prog2: Prog, fair: Boolean, precedence: Int) extends Prog {
  def pmap(f: PExpr => PExpr) = {
    val (a, b, c, d) = (ex(f)(lbl1), pg(f)(prog1), ex(f)(lbl2), pg(f)(prog2))
    // All four parts must be the same objects for the node to be reused; `fair` and `precedence`
    // are copied.
    if (same(List(a, b, c, d), List(lbl1, prog1, lbl2, prog2))) this else IntPar(a, b, c, d, fair, precedence)
  }
  override def DLp = false
}
case class Await(bx: Expr) extends Prog {
  def pmap(f: PExpr => PExpr) = { val b = ex(f)(bx); if (b eq bx) this else Await(b) }
  override def DLp = false
}
case class Atomic(movertype: Symbol, override val bxp: Expr, override val prog: Prog) extends Prog {
  def pmap(f: PExpr => PExpr) = { val (b, p) = (ex(f)(bxp), pg(f)(prog)); if ((b eq bxp) && (p eq prog)) this else Atomic(movertype, b, p) }
  override def DLp = false
}
/** a formula used as a program step */
case class Exprprog(override val fma: Expr) extends Prog {
  def pmap(f: PExpr => PExpr) = { val e = ex(f)(fma); if (e eq fma) this else Exprprog(e) }
}

case class Assertion(assertfma: Expr) {
  private def amap(e: Expr): Assertion = if (e eq assertfma) this else Assertion(e)
  def repl(vl: List[Xov], rl: List[Xov], trp: Boolean): Assertion = amap(assertfma.repl(vl, rl, trp))
  def subst_assertion(vl: List[Xov], tl: List[Expr], trp: Boolean, substeqp: Boolean): Assertion = amap(assertfma.subst(vl, tl, trp, substeqp))
  def tlsubs(vl: List[Xov], tl: List[Expr]): Assertion = amap(assertfma.subst_expr(vl, tl, true, false))
}
case class Annotated(optlabel: Option[Symbol], optaction: Option[Expr], al: List[Assertion], optprog: Option[Prog]) extends Prog {
  override def optProg = optprog
  def pmap(f: PExpr => PExpr) = {
    val (a, l, p) = (opt(ex(f))(optaction), smapcar((x: Assertion) => Assertion(ex(f)(x.assertfma)), al), opt(pg(f))(optprog))
    if ((a eq optaction) && same(l, al) && (p eq optprog)) this else Annotated(optlabel, a, l, p)
  }
}
case class Labeled3(label: Symbol, labproc: Option[Proc], optaction: Option[Expr], substlist: Substlist, optprog: Option[Prog]) extends Prog {
  override def optProg = optprog
  def pmap(f: PExpr => PExpr) = {
    // Only the terms of the substitution list are mapped; its variable list is kept as it is.
    val (a, t, p) = (opt(ex(f))(optaction), smapcar(ex(f), substlist.sutermlist), opt(pg(f))(optprog))
    if ((a eq optaction) && (t eq substlist.sutermlist) && (p eq optprog)) this
    else Labeled3(label, labproc, a, Substlist(substlist.suvarlist, t), p)
  }
}

case class ReturnProg0(retlabel: Option[Symbol], override val returnexpr: Option[PExpr], ty: Type) extends Prog {
  def pmap(f: PExpr => PExpr) = { val r = opt(f)(returnexpr); if (r eq returnexpr) this else ReturnProg0(retlabel, r, ty) }
}
/** runs body and assigns its return value to optxov */
case class ReturnAsg(optxov: Option[Xov], override val body: Prog) extends Prog {
  def pmap(f: PExpr => PExpr) = { val (x, b) = (opt(xv(f))(optxov), pg(f)(body)); if ((x eq optxov) && (b eq body)) this else ReturnAsg(x, b) }
  /**
   * The target variable is added before the body's assigned variables.
   */
  override def asgvrs(acc: List[Xov]) = body.asgvrs(detunion_eq(acc, optxov.toList))
}

sealed abstract class Assign extends VariablesAssign {
  def vari: Xov
  /**
   * Only `Asg` and `Casg` override `term`, so reading the term of a random assignment throws.
   */
  def term: PExpr = throw kivbasic.util.Typeerror(List("Rasg.term undefined"))
  def asgp: Boolean = false
  def amap(f: PExpr => PExpr): Assign
  /**
   * A random assignment adds only its target; the other kinds also add their term's variables.
   */
  def vrs(acc: List[Xov]): List[Xov] = { val a = vari.vrs(acc); if (this.isInstanceOf[Rasg]) a else term.vrs(a) }
  def repl(vl: List[Xov], rl: List[Xov], trp: Boolean): Assign = amap(_.repl(vl, rl, trp))
  def repl_assignvar(vl: List[Xov], rl: List[Xov], trp: Boolean): Assign = {
    val x = vari.repl_xov(vl, rl)
    // Renames only the target variable, keeping the term; the fallback branch can only be `Rasg`,
    // since the class is sealed.
    if (x eq vari) this else this match { case Asg(_, t) => Asg(x, t) case Casg(_, t) => Casg(x, t) case _ => Rasg(x) }
  }
  /**
   * Substitutes only in the assigned term; the target and any `Rasg` are left as they are.
   */
  def substflex_assignterm(vl: List[Xov], tl: List[Expr]): Assign = this match {
    case Asg(x, t) => val s = t.substflex(vl, tl); if (s eq t) this else Asg(x, s)
    case Casg(x, t) => val s = t.substflex(vl, tl); if (s eq t) this else Casg(x, s)
    case _ => this
  }
}
case class Asg(vari: Xov, override val term: PExpr) extends Assign {
  override def asgp = true
  def amap(f: PExpr => PExpr) = { val (x, t) = (xv(f)(vari), f(term)); if ((x eq vari) && (t eq term)) this else Asg(x, t) }
}
/** random assignment */
case class Rasg(vari: Xov) extends Assign {
  def amap(f: PExpr => PExpr) = { val x = xv(f)(vari); if (x eq vari) this else Rasg(x) }
}
case class Casg(vari: Xov, override val term: Expr) extends Assign {
  def amap(f: PExpr => PExpr) = { val (x, t) = (xv(f)(vari), ex(f)(term)); if ((x eq vari) && (t eq term)) this else Casg(x, t) }
}

sealed abstract class Vdecl extends SubstReplVdecl with SubstTermVdecl with VariablesVdecl {
  def vari: Xov
  def term: PExpr = throw kivbasic.util.Typeerror(List("Rvardecl.term undefined"))
  def vardeclp: Boolean = false
  def vmap(f: PExpr => PExpr): Vdecl
  /**
   * A random declaration has no term, so it adds no variables.
   */
  def term_vrs(acc: List[Xov]): List[Xov] = if (vardeclp) term.vrs(acc) else acc
}
case class Vardecl(vari: Xov, override val term: PExpr) extends Vdecl {
  override def vardeclp = true
  def vmap(f: PExpr => PExpr) = { val (x, t) = (xv(f)(vari), f(term)); if ((x eq vari) && (t eq term)) this else Vardecl(x, t) }
}
case class Rvardecl(vari: Xov) extends Vdecl {
  def vmap(f: PExpr => PExpr) = { val x = xv(f)(vari); if (x eq vari) this else Rvardecl(x) }
}
