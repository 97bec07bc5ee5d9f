/*
 * Models the two kinds of module, each pairing a module specification with an implementation
 * specification and producing the proof obligations the module must meet. Module wraps an
 * instantiated specification and takes the first of its actual specifications as the
 * implementation. StateModule1 wraps an enriched specification whose list holds the export spec
 * first and a data ASM import spec second. It adds abstraction relations and a mapping from each
 * abstract operation or procedure to the concrete procedure that implements it. Both variants
 * leave condition generation to GenerateConditions.
 */
package kiv.module

import kiv.command.HtmlModule
import kiv.expr.{Expr, ExprConstrs, InstOp, Lambda, Op, Type, Xov}
import kiv.prog.{Fpl, MethodType, Proc}
import kiv.project.Devgraph
import kiv.signature.SigEntry
import kiv.spec.{DataASMSpec8, EnrichedSpec4, InstantiatedSpec5, Spec, Theorem}
import kiv.util.KivType

sealed abstract class AnyModule extends KivType with HtmlModule {
  def modulespec: Spec
  def implemspec: Spec
  def generate_conditions_anymodule(dvg: Devgraph): List[Theorem]
}

case class Module(modulespec: InstantiatedSpec5, theoremlist: List[Theorem]) extends AnyModule {
  /**
   * List.head throws on an empty actualspeclist, so an instantiated spec without actual
   * specifications has no implementation spec.
   */
  def implemspec: Spec = modulespec.actualspeclist.head
  def generate_conditions_anymodule(dvg: Devgraph): List[Theorem] = GenerateConditions.generate_conditions_instantiatedspec(modulespec, dvg)
}

case class StateModule1(enrspec: EnrichedSpec4, absrels: List[AbstractionRelation], opprocreplist: List[OpProcRep]) extends AnyModule {
  def exportspec: Spec = enrspec.speclist.head
  /**
   * Needs at least two entries in speclist, with a DataASMSpec8 at index 1; otherwise the index
   * access or the cast throws.
   */
  def importspec: DataASMSpec8 = enrspec.speclist(1).asInstanceOf[DataASMSpec8]
  def modulespec: Spec = enrspec
  def implemspec: Spec = importspec
  def generate_conditions_anymodule(dvg: Devgraph): List[Theorem] = GenerateConditions.generate_conditions_statemodule(this)
}

case class AbstractionRelation(exportpolysort: Type, impltype: Type, absfma: Expr, optheap: Option[Expr],
                               opteqproc: Option[Proc], optcloneproc: Option[Proc], optfreeproc: Option[Proc]) {
  /** The boolean relation of both values: with a heap the body is applied to it. */
  lazy val absfmaext: Expr = optheap match {
    case None => absfma
    // Keeps absfma's variable list and replaces its lambda body with an application of that body
    // to the heap expression, giving λ vl. body(heap).
    case Some(heap) => Lambda(absfma.vl, ExprConstrs.mkap(absfma.lambdaexpr, List(heap)))
  }
}

/**
 * Prettyprint.htmlpp prints each OpRep and ProcRep as one "implemented by" line.
 */
sealed abstract class OpProcRep {
  def abstractOpOrProc: SigEntry
  def concreteProc: Proc
}
case class OpRep(abstractOp: InstOp, args: List[Xov], concreteProc: Proc, fpl: Fpl, stolenIndices: List[Int],
                 concreteproctype: MethodType, comment: String) extends OpProcRep {
  /**
   * Casts the instance's raw operation to Op, so a rawop of another kind throws here.
   */
  def abstractOpOrProc: Op = abstractOp.rawop.asInstanceOf[Op]
}
case class ProcRep(abstractProc: Proc, abstractfpl: Fpl, abstractproctype: MethodType, concreteProc: Proc, concretefpl: Fpl,
                   stolenIndices: List[Int], concreteproctype: MethodType, comment: String) extends OpProcRep {
  def abstractOpOrProc: Proc = abstractProc
}
