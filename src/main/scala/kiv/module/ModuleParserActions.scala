/*
 * Turns parsed module pieces into the typed parts of a state module. mk_preabstractionrelation
 * type-checks an abstraction formula against export and import types and keeps the pre-forms.
 * makestatemodule later takes the resolved formula of each relation, checks its free variables and
 * may split off a heap argument. It also infers the parameter lists of the operation and procedure
 * refinements and passes everything to CheckModule.mkstatemodule.
 */
package kiv.module

import kiv.parser._
import kiv.expr._
import kiv.spec._
import kiv.signature.GlobalSig

import kiv.printer.Prettyprint.xpp

import kivbasic.printer.StringAndLocation
import kivbasic.util.Typeerror
import kivbasic.util.Primitive.{detdifference_eq, subsetp_eq}

trait ModuleParserActions {
  this: Parse =>
  def mk_preabstractionrelation(exportpretype: PreType, importpretype: PreType, preabsfma: PreExpr,
                                opteqpreproc: Option[PreProc], optclonepreproc: Option[PreProc], optfreepreproc: Option[PreProc],
                                kws: List[StringAndLocation]) : PreAbsRelation = {
    val exporttype = pretypetotype(exportpretype)
    val importtype = pretypetotype(importpretype)
    // The expected type is a function from the export and import types to a fresh system type
    // variable, so inference settles the result type, which is checked against bool next.
    val prety = PreType.mkprefuntype(List(exporttype.typetopretype, importtype.typetopretype), PreSysTyOv.generateNextPreSysTyOv)
    val absfma = infer_pretype(preabsfma, prety)
    if (absfma.typ.tarsort_type != GlobalSig.bool_type)
      throw Typeerror ("Abstraction relation of module must be a function with a boolean result")
    else {
      // Rejects a formula that is not a lambda or that binds other than two variables. On success
      // only the pre-forms and types are stored, not the inferred absfma.
      if (! (absfma.lambdap && absfma.vl.length == 2))
        throw Typeerror ("abstraction relation should be a lambda expression with two arguments of types " +
                               xpp(exporttype) + " and " + xpp(importtype))
      else
        PreAbsRelation(exportpretype, importpretype, exporttype, importtype, preabsfma, opteqpreproc, optclonepreproc, optfreepreproc, kws)
    }
  }

  def makestatemodule(enrspec : EnrichedSpec4, preenrspec : PreEnrichedSpec, preabsrels : List[PreAbsRelation],
                       preopprocreplist : List[PreOpProcRep]) : StateModule1 = {
    // The export spec comes first in speclist and the import spec second; tail.head throws if
    // there is no second spec.
    val exportspec = enrspec.speclist.head
    val importspec0 = enrspec.speclist.tail.head
    // The error location comes from the second pre-spec, so the message points at the import spec
    // in the source.
    if (!importspec0.dataasmspecp)
      throw Typeerror (List("Import specification of a state module must be a data asm"),preenrspec.speclist.tail.head.strloc.loc)
    val importspec = importspec0.asInstanceOf[DataASMSpec8]
    val absrels = for(preabsrel <- preabsrels) yield {
      val absfma0 = preabsrel.preabsfma.resexpr.asInstanceOf[Expr]
      if (!absfma0.lambdap)
        throw Typeerror ("Illegal abstraction relation " + xpp(absfma0) + ": Not a lambda expression")
      val absbody = absfma0.lambdaexpr
      val absvl = absfma0.vl
      val absfree = absfma0.free
      val importstate = importspec.globalFullState
      // Any free variable outside the import's full state is illegal; for example, free {x, st}
      // against state {st} reports x.
      val illegalvars = detdifference_eq(absfree, importstate)
      if (! illegalvars.isEmpty) 
        throw Typeerror ("Abstraction relation " + xpp(absfma0) + 
                             " can only have free variables that are state variables of the importspec, but uses " +
                             illegalvars.map(xpp(_)).mkString(",") + ".")
      // a body applying a function to a single heap term over the import state gets its heap split off
      val (absfma, opheap) =
        // For a body f(t), where t has heap type and uses only import state variables, the
        // relation becomes Lambda(vl, f) and t is kept as opheap. Any other body keeps the lambda
        // unchanged with no heap.
        if (absbody.app && absbody.termlist.length == 1 &&
            subsetp_eq(absbody.termlist.head.free, importstate) && CheckModule.isHeapType(absbody.termlist.head.typ))
          (Lambda(absvl, absbody.fct),  Some(absbody.termlist.head))
        else
          (absfma0.asInstanceOf[Lambda], None)
      AbstractionRelation(preabsrel.exporttype, preabsrel.importtype, absfma, opheap, preabsrel.opteqproc.map(_.proc),
                              preabsrel.optcloneproc.map(_.proc),
                              preabsrel.optfreeproc.map(_.proc))
    }

    val opprocreplist = for(preopprocrep <- preopprocreplist) yield {
      preopprocrep match {
        case PreOpRep(preop, preargs, concreteproc, preannotatedfpl, com) =>
          // The stolen indices are read from the annotated pre-list before type inference.
          val stolenIndices = preannotatedfpl.stolenIndices
          // The operation and its arguments are inferred first; the resulting environment and
          // substitution then type the concrete annotated parameter list.
          val (finalop, args, env, subst) = tinfer_preop_fargs(preop, preargs)
          val fpl1 = infer_annotatedfpl(preannotatedfpl, env, subst)
          OpRep(finalop, args, concreteproc.proc, fpl1, stolenIndices, concreteproc.proc.proctype, com.str)
        case PreProcRep(abstractpreproc, prefpl, concretepreproc, preannotatedfpl, com) =>
          // A procedure rep starts inference with an empty environment and a single empty
          // substitution, and the results then type the concrete list.
          val (fpl3, env, substList) = tinfer_proc_fpl(abstractpreproc.proc, prefpl, Map(), List(Map()))
          val stolenIndices = preannotatedfpl.stolenIndices
          val concretefpl = infer_annotatedfpl(preannotatedfpl, env, substList)
          ProcRep(abstractpreproc.proc, fpl3, abstractpreproc.proc.proctype, concretepreproc.proc, concretefpl,
                  stolenIndices, concretepreproc.proc.proctype, com.str)
      }
    }
    // The pre-forms are passed along as Some, next to the checked relations and reps.
    CheckModule.mkstatemodule(enrspec, absrels, opprocreplist, Some(preabsrels), Some(preopprocreplist))
  }
}
