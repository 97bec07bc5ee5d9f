/*
 * Holds the data types of a data ASM declaration: the operation kinds, operation declarations,
 * crash and option settings, and the invariant and guarantee record. RGIDefinitions gathers
 * formulas across a machine and its submachines. namedInvariants picks either the machine's own
 * invariants or their union with those of the submachines; invariants and invariant are derived
 * from it. unquantifiedGuarantee recurses through the whole submachine tree.
 */
package kiv.dataasm

import kiv.expr.{Expr, FormulaFct, Xov}
import kiv.prog.{Anydeclaration, Proc, Procdecl}
import kiv.parser.Machine1
import kiv.signature.GlobalSig
import kiv.spec.NamedExpr
import kivbasic.util.Primitive.detunion

sealed abstract class ASMOpType
case class InitializationOperation(condition: Expr) extends ASMOpType
case class RecoveryOperation(condition: Expr) extends ASMOpType
case object InterfaceOperation extends ASMOpType
case object InternalOperation extends ASMOpType

/**
 * isInterface and isInternal compare decltype with the two case objects, so an initialization or a
 * recovery operation is neither.
 */
case class Opdeclaration0(declname: String, declprocdecl: Procdecl, decltype: ASMOpType, override val pre: Expr, comment: String) extends Anydeclaration {
  override def isInterface: Boolean = decltype == InterfaceOperation
  override def isInternal: Boolean = decltype == InternalOperation
}
case class ProcRestricted(proc: Proc, condition: Expr)

case class CrashSpecification(optcrashfma: Option[Expr])
case class DataASMOption(optionname: String)

/** The invariants of a data ASM (named), those it establishes, and its guarantee over state and primed state. */
case class DataASMType(invariants: List[NamedExpr], establishedInvariants: List[NamedExpr], guarantee: Expr = GlobalSig.true_op)
object DataASMType {
  /** A guarantee as a contract: no precondition, the guarantee as postcondition. */
  def toPrePostFormula(g: Expr): (Expr, Expr) = (GlobalSig.true_op, g)
}

sealed abstract class Formulaselection
case object AllFormulas extends Formulaselection
case object LocalFormulas extends Formulaselection

object RGIDefinitions {
  def namedInvariants(t: DataASMType, subs: List[Machine1], sel: Formulaselection): List[NamedExpr] =
    // LocalFormulas keeps only t.invariants. Any other selection merges them with detunion with
    // the named invariants that each Machine1 in subs reports.
    if (sel == LocalFormulas) t.invariants else detunion(t.invariants, subs.flatMap(_.namedInvariants))
  def invariants(t: DataASMType, subs: List[Machine1], sel: Formulaselection): List[Expr] = namedInvariants(t, subs, sel).map(_.expr)
  /**
   * With no invariants at all, mkrawconjunction yields true_op.
   */
  def invariant(t: DataASMType, subs: List[Machine1], sel: Formulaselection): Expr = FormulaFct.mkrawconjunction(invariants(t, subs, sel))
  def unquantifiedGuarantee(m: Machine1): Expr =
    // Guarantees equal to true are dropped before conjoining, at every level. For example, a
    // machine with guarantee g and a single submachine whose guarantee is true, with no
    // submachines below it, gets true_op from that submachine; this is filtered out and leaves
    // just g.
    FormulaFct.mkrawconjunction((m.dataasmtype.guarantee :: m.submachines.map(unquantifiedGuarantee)).filterNot(_.truep))
}
