/*
 * Holds the signature side of procedures and the checked builders for some program nodes. A `Proc`
 * pairs a symbol with a `MethodType`, which keeps value, reference and output parameter types in
 * separate lists. `Procdecl` joins a `Proc` with its formal parameters (`Fpl`) and a body.
 * `ProgConstrs` checks arity, types and duplicates before it builds `Apl`, `Asg`, `Call` and
 * `Parasg1`, and throws `Typeerror` when a check fails. `Declaration` and `Extdeclaration` wrap a
 * `Procdecl` under a name.
 */
package kiv.prog

import kiv.expr._
import kiv.signature.{GlobalSig, SigEntry}
import kivbasic.util.Typeerror
import kivbasic.util.Primitive._

/**
 * The constructor is private, so every `Proc` is made through the companion `apply`. That hands
 * the new object to `GlobalSig.add_cached_entry`, and callers get back whatever that returns.
 */
case class Proc private (procsym: Symbol, proctype: MethodType, determp: Boolean) extends SigEntry with TypeSubstProc {
  def entrysym = procsym
  def resulttype: Type = proctype.resulttype
}
object Proc {
  def apply(procsym: Symbol, proctype: MethodType, determp: Boolean): Proc = GlobalSig.add_cached_entry(new Proc(procsym, proctype, determp))
}
object ProcPdlConstrs {
  def mkcachedproc(sym: Symbol, ty: MethodType, determp: Boolean): Proc = Proc(sym, ty, determp)
}

sealed abstract class ThisParam
case object Static extends ThisParam

case class MethodType(mvalueparams: List[Type], mvarparams: List[Type], moutparams: List[Type], resulttype: Type,
                      thisparam: ThisParam) extends TypeSubstMethodType

/** formal parameters: value, reference (var) and output parameters */
case class Fpl(fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov]) {
  /**
   * The order is value, then var, then out, the same order as the type lists in `MethodType`.
   */
  def allparams: List[Xov] = fvalueparams ::: fvarparams ::: foutparams
}

case class Procdecl(proc: Proc, fpl: Fpl, prog: Prog) extends TypeSubstProcdecl {
  def allvars: List[Xov] = detunion_eq(fpl.allparams, prog.allvars)
}

object ProgConstrs {
  def mkapl(vals: List[PExpr], vars: List[Expr], outs: List[Expr]): Apl = {
    // Reference and output arguments are checked together, so x passed both as a var and as an out
    // argument is rejected. Value arguments are not checked.
    if (has_duplicates(vars ::: outs)) throw Typeerror(List("duplicate reference or output parameters in a call"))
    Apl(vals, vars, outs)
  }
  def mkasg(x: Xov, t: PExpr): Assign = t match {
    // Types are compared by reference, so an equal type held in another object still fails. A term
    // that is a `PExpr` but not an `Expr` skips the check.
    case e: Expr if e.typ ne x.typ => throw Typeerror(List("assignment of a term of another type to " + x.xovsym.name))
    case _ => Asg(x, t)
  }
  def mkcall(p: Proc, a: Apl): Prog = {
    val mt = p.proctype
    // Only the three list lengths are compared, not the argument types.
    if (a.avalueparams.length != mt.mvalueparams.length || a.avarparams.length != mt.mvarparams.length ||
        a.aoutparams.length != mt.moutparams.length)
      throw Typeerror(List("wrong number of arguments in call of " + p.procsym.name))
    Call(p, a)
  }
  def mkparasg1(al: List[Assign]): Prog = {
    if (has_duplicates(al.map(_.vari))) throw Typeerror(List("a variable is assigned twice in a parallel assignment"))
    // The duplicate check runs first; an empty list passes it and becomes `Skip` rather than an
    // empty `Parasg1`.
    if (al.isEmpty) Skip else Parasg1(al)
  }
  def mkreturnasg(ox: Option[Xov], body: Prog): Prog = ReturnAsg(ox, body)
}

/** declarations of procedures (with their precondition, true when none is given) */
abstract class Anydeclaration {
  def declprocdecl: Procdecl
  def declproc: Proc = declprocdecl.proc
  def pre: Expr = GlobalSig.true_op
  def isInterface: Boolean = false
  def isInternal: Boolean = false
}
case class Declaration(declname: String, declprocdecl: Procdecl, comment: String) extends Anydeclaration {
  /**
   * These mutable fields sit outside the constructor, so case-class equality and `copy` ignore
   * them.
   */
  var location: kivbasic.printer.Location = kivbasic.printer.ZeroLocation
  var preprog: kiv.parser.PrePExpr = null
}
case class Extproperty(propname: String)
case class Extdeclaration(declname: String, declprocdecl: Procdecl, properties: List[Extproperty], comment: String) extends Anydeclaration {
  var location: kivbasic.printer.Location = kivbasic.printer.ZeroLocation
  var preprog: kiv.parser.PrePExpr = null
}
