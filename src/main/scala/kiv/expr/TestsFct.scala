/*
 * Walks program trees to find the procedures they call and whether they are flat, plus a small
 * predicate test. rec_called threads one growing accumulator through subprograms, non-expression
 * arguments and called bodies, so each procedure body is entered at most once. is_flat_stm carries
 * only the current call chain, and it rejects parallel composition, forall and re-entry into a
 * procedure on that chain.
 */
package kiv.expr

import kivbasic.util.Basicfuns._
import kiv.prog._
import kivbasic.util.Primitive._

trait TestsFctPExpr {
  this: PExpr =>

  def rec_called(doneprocs: List[Proc], apdl: List[Procdecl], failonloop: Boolean): List[Proc]
  def is_flat_stm(alreadycalled : List[Proc], apdl : List[Procdecl]): Boolean

  def anyifp = this.ifp || this.itlifp
  def anywhilep : Boolean = whilep || itlwhilep
  def acallp = this.callp || this.bcallp
}

trait TestsFctProg {
  this: Prog =>

  /**
   * The result extends doneprocs left to right, so for Comp(a, b) the procedures reached from a
   * are already present when b is walked.
   */
  def rec_called(doneprocs : List[Proc], apdl : List[Procdecl], failonloop : Boolean): List[Proc] =
    this match {
      // With failonloop set, forall, star, while, loop and parallel nodes reach fail here; with it
      // unset they fall through to their own cases below.
      case Forall(_, _, _, _) | Pstar(_) | _: AnyWhile | Loop(_, _) | _: AnyPar if failonloop => fail
      case Skip | Abort | Pblocked | Await(_) | Throw0(_, _) => doneprocs;
      // Entries failing asgp and terms for which exprp holds are skipped; the remaining terms are
      // searched in order.
      case Parasg1(_) => assignlist1.filter(asg1 => asg1.asgp && !asg1.term.exprp).
        foldLeft(doneprocs)((dprocs, asg1) => asg1.term.rec_called(dprocs, apdl, failonloop))
      case Call(_, _) | Bcall(_, _, _) =>
        val aplprocs = apl.avalueparams.filter(!_.exprp).foldLeft(doneprocs)((dprocs, aval) => aval.rec_called(dprocs, apdl, failonloop))
        // Stopping on an already collected procedure keeps recursion finite: for p whose body
        // calls p, the first visit adds p and the inner call returns at once.
        if (aplprocs.contains(proc)) aplprocs
        else
          // The procedure is added before its body is walked, and the declaration is matched by
          // reference equality; orl also receives proc::aplprocs as an alternative result.
          orl(find(_.proc eq proc, apdl).prog.rec_called(proc::aplprocs, apdl, failonloop), proc::aplprocs)
      case _: AnyIf =>
        val doneprocs0 = if (bxp.exprp) doneprocs else bxp.rec_called(doneprocs, apdl, failonloop)
        val doneprocs1 = prog1.rec_called(doneprocs0, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case Comp(_, _) =>
        val doneprocs1 = prog1.rec_called(doneprocs, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case _: AnyPor =>
        val doneprocs1 = prog1.rec_called(doneprocs, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case IntPar(_, _, _, _, _, _) =>
        val doneprocs1 = prog1.rec_called(doneprocs, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case _: AnyLet =>
        val vdlprocs = vdl.filter(v => v.vardeclp && !v.term.exprp).foldLeft(doneprocs)((dprocs, vd) => vd.term.rec_called(dprocs, apdl, failonloop))
        prog.rec_called(vdlprocs, apdl, failonloop)
      case Pstar(_) => prog.rec_called(doneprocs, apdl, failonloop);
      case When(_, _) => prog.rec_called(doneprocs, apdl, failonloop);
      case Forall(_, _, _, _) => prog.rec_called(doneprocs, apdl, failonloop);
      case Loop(_, _) => prog.rec_called(doneprocs, apdl, failonloop);
      case Atomic(_, _, _) => prog.rec_called(doneprocs, apdl, failonloop);
      case _: AnyPar =>
        val doneprocs1 = prog1.rec_called(doneprocs, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case _: AnyChoose =>
        val doneprocs1 = prog.rec_called(doneprocs, apdl, failonloop)
        prog2.rec_called(doneprocs1, apdl, failonloop)
      case _: AnyWhile =>
        val doneprocs0 = if (bxp.exprp) doneprocs else bxp.rec_called(doneprocs, apdl, failonloop)
        prog.rec_called(doneprocs0, apdl, failonloop)
      case TryCatch(prog, handlers) =>
        handlers.foldLeft(prog.rec_called(doneprocs, apdl, failonloop))((dprocs, handler) => handler.prog.rec_called(dprocs, apdl, failonloop))
      case MatchProg(_, cases) =>
        cases.foldLeft(doneprocs)((dprocs, c) => c.prog.rec_called(dprocs, apdl, failonloop))
      case Exprprog(_) => doneprocs;
      case Precall(_, _) => ???
      // Only a program held in optProg is searched; without one the accumulator is returned
      // unchanged.
      case Annotated(_, _, _, _) | Labeled3(_, _, _, _, _) => optProg match {
        case Some(prog:PExpr) => prog.rec_called(doneprocs,apdl,failonloop)
        case _ => doneprocs
      }

      case ReturnAsg(_, prog) => prog.rec_called(doneprocs,apdl,failonloop)
      case ReturnProg0(_, _, _) => returnexpr match {
        case Some(prog:PExpr) if !prog.exprp => prog.rec_called(doneprocs,apdl,failonloop)
        case _ => doneprocs
      }
    }

  /**
   * alreadycalled grows only along one call chain, so Comp(Call p, Call p) is flat when p's body
   * is flat, but a body that calls p again is not.
   */
  def is_flat_stm(alreadycalled : List[Proc], apdl : List[Procdecl]): Boolean = this match {
    case Skip | Abort | Pblocked | Throw0(_, _) | Await(_) => true
    // Parallel composition and forall make a statement non-flat, while star, loop and while only
    // need flat bodies.
    case _: AnyPar => false
    case Forall(_, _, _, _) => false
    case Parasg1(_) =>
      assignlist1.filter(asg => asg.asgp && !asg.term.exprp).forall(_.term.is_flat_stm(alreadycalled,apdl))
    case Call(_, _) | Bcall(_, _, _) =>
      if (!apl.avalueparams.filter(!_.exprp).forall(_.is_flat_stm(alreadycalled,apdl))) false
      else if (alreadycalled.contains(proc)) false
      else apdl.exists(pd => (pd.proc eq proc) && pd.prog.is_flat_stm(proc::alreadycalled,apdl))
    case _: AnyIf =>
      (bxp.exprp || bxp.is_flat_stm(alreadycalled,apdl)) &&
        prog1.is_flat_stm(alreadycalled,apdl) &&
        prog2.is_flat_stm(alreadycalled,apdl)
    case Comp(_, _) =>
      prog1.is_flat_stm(alreadycalled,apdl) &&
        prog2.is_flat_stm(alreadycalled,apdl)
    case _: AnyPor =>
      prog1.is_flat_stm(alreadycalled,apdl) &&
        prog2.is_flat_stm(alreadycalled,apdl)
    case When(_, _) => prog.is_flat_stm(alreadycalled,apdl)
    case IntPar(_, _, _, _, _, _) =>
      prog1.is_flat_stm(alreadycalled,apdl) &&
        prog2.is_flat_stm(alreadycalled,apdl)
    case Pstar(_) => prog.is_flat_stm(alreadycalled,apdl)
    case Loop(_, _) => prog.is_flat_stm(alreadycalled,apdl)
    case Atomic(_, _, _) => prog.is_flat_stm(alreadycalled,apdl)
    case _: AnyLet =>
      vdl.filter(vd => vd.vardeclp && !vd.term.exprp).forall(_.term.is_flat_stm(alreadycalled,apdl)) &&
        prog.is_flat_stm(alreadycalled,apdl)
    case _: AnyChoose =>
      prog.is_flat_stm(alreadycalled,apdl) && prog2.is_flat_stm(alreadycalled,apdl)
    case _: AnyWhile =>
      (bxp.exprp || bxp.is_flat_stm(alreadycalled,apdl)) &&
        prog.is_flat_stm(alreadycalled,apdl)
    case TryCatch(prog, handlers) =>
      prog.is_flat_stm(alreadycalled,apdl) &&
        handlers.forall(_.prog.is_flat_stm(alreadycalled,apdl))
    case MatchProg(_, cases) =>
      cases.forall(c => c.prog.is_flat_stm(alreadycalled,apdl))
    case Exprprog(_) => true
    case Precall(_, _) => ???
    case ReturnProg0(_, _, _) => returnexpr match {
      case Some(pex : PExpr) if !pex.exprp => pex.is_flat_stm(alreadycalled,apdl)
      case _ => true
    }
    case Annotated(_, _, _, _) | Labeled3(_, _, _, _, _) => optProg match {
      case Some(prog1 : PExpr) => prog1.is_flat_stm(alreadycalled,apdl)
      case _ => true
    }
    case ReturnAsg(_,_) => body.is_flat_stm(alreadycalled,apdl)
  }

  /**
   * An empty list gives false, and a match needs the very same proc object rather than an equal
   * one.
   */
  def call_is_in_pdl_h(pdll: List[Procdecl]): Boolean =
    !pdll.isEmpty && ((pdll.head.proc eq proc) || call_is_in_pdl_h (pdll.tail))
}

trait TestsFctNumOp {
  this: NumOp =>

  /**
   * Holds for a predicate with exactly two argument types that are the same object, e.g. (t, t)
   * gives true while (t, u) or three types give false.
   */
  def is_less_pred = prdp && argtypes.length == 2 && (argtypes.head eq argtypes(1))
}
