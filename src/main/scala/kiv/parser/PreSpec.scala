/*
 * Parsed specifications before type checking. PreSpec declares the parts every specification
 * exposes: signature, axioms, theorems, declarations and top-level expressions. From these it
 * derives collectors for string literals, numerals, program and label tokens, and referenced
 * procedures across top-level expressions and declaration programs. findBaseContract looks a
 * theorem up by name, either in a named used specification or among the spec's own theorems.
 * PreEnrichedSpec fills the abstract view for basic, enriched and instantiated specifications and
 * gives empty lists for the data ASM-only parts.
 */
package kiv.parser

import kiv.expr.{NumOp, Op}
import kiv.prog.Proc
import kiv.spec.{Spec, Theorem}
import kivbasic.printer.{Location, StringAndLocation, SymbolAndLocation}
import kivbasic.util.Typeerror
import kivbasic.util.ScalaExtensions._

case class SpecAndLocation(strloc: StringAndLocation, spec: Spec)

abstract class PreSpec {
  def specKeywords: List[StringAndLocation]
  def labassertions: List[PreLabAssertion]
  def optPresignature: Option[PreSignature]
  def specifications: List[SpecAndLocation]
  def toplevelTypeDefs: List[PreSigTyCo]
  def axioms: List[PreTheorem]
  def declarations: List[PreDeclaration]
  def allPreTheorems: List[PreTheorem]
  def toplevelExprs: List[PreExpr]
  def toplevelDeclaredVariables: List[PreXov]
  def toplevelTypes: List[PreType]
  def toplevelOpdefs: List[PreSigOp]
  def specassertions: List[PreAssertion]
  def specranges: List[PreLabelRange]
  def asmNames: List[SymbolAndLocation]
  def findBaseContract(name: String, specnameOpt: Option[String], extratheorems: List[Theorem], locOpt: Option[Location]): Theorem

  def findBaseContract(name: String, specnameOpt: Option[String], pretheorems: List[PreTheorem], extratheorems: List[Theorem],
                       specs: List[Spec], locOpt: Option[Location]): Theorem = {
    // With a spec name, only theorems of used specs with that exact name are searched. Without
    // one, the spec's own pre-theorems come first, then extratheorems.
    val cands = specnameOpt match {
      case Some(sn) => specs.filter(_.specname == sn).flatMap(_.theoremlist)
      case None => pretheorems.map(_.theorem) ::: extratheorems
    }
    // The first theorem with the name wins, so an own theorem hides an extra theorem of the same
    // name. A miss raises "Unknown contract c in specification s", or just "Unknown contract c"
    // when no spec name is given.
    cands.find(_.theoremname == name).getOrElse(
      throw Typeerror(List("Unknown contract " + name + specnameOpt.map(" in specification " + _).getOrElse("")), locOpt))
  }

  def keywordTokens: List[StringAndLocation] = specKeywords ::: toplevelExprs.flatMap(_.keywordTokens)
  def theoremNames: List[StringAndLocation] = allPreTheorems.map(_.name)
  /**
   * Subexpressions of top-level expressions, then of every declaration's program body.
   */
  private def subexprs = toplevelExprs.flatMap(_.getAllSubPreExprs) ::: declarations.flatMap(_.declarationProg.getAllSubPreExprs)
  /**
   * Keeps only the string-literal nodes, in traversal order.
   */
  def toplevelStrings: List[PreNumstring] = subexprs.filterType[PreNumstring]
  def toplevelNumerals: List[PreNumint] = subexprs.filterType[PreNumint]
  def progTokens: List[StringAndLocation] = toplevelExprs.flatMap(_.progTokens) ::: declarations.flatMap(_.declarationProg.progTokens)
  def labelTokens: List[PreLabelToken] = toplevelExprs.flatMap(_.labelTokens) ::: declarations.flatMap(_.declarationProg.labelTokens)
  /** The plain syntax has no `comment:` items. */
  def kivComments: List[StringAndLocation] = Nil
  def getAllPreProc(knownProcsL: Map[String, Proc], knownProcsR: Map[String, Proc]): List[PreProc] =
    // For each declaration, its own procedure comes first, then the calls in its program; calls in
    // top-level expressions follow.
    declarations.flatMap(d => d.procdecl.preproc :: d.declarationProg.getAllPreProc(knownProcsR)) :::
    toplevelExprs.flatMap(_.getAllPreProc(knownProcsR))
}

/** Basic, enriched and instantiated specifications (speclist: the specs named in the header). */
case class PreEnrichedSpec(specname: StringAndLocation, speclist: List[SpecAndLocation], presignature: PreSignature,
                           axiomlist: List[PreTheorem], decls: List[PreDeclaration], theoremlist: List[PreTheorem],
                           specKeywords: List[StringAndLocation]) extends PreSpec {
  def labassertions: List[PreLabAssertion] = Nil
  def optPresignature = Some(presignature)
  def specifications = speclist
  def toplevelTypeDefs = presignature.tycodeflist
  def axioms = axiomlist
  def declarations = decls
  def allPreTheorems = axiomlist ::: theoremlist
  /**
   * Computed once. Order is signature expressions, then axiom and theorem formulas, then
   * declaration parameters.
   */
  lazy val toplevelExprs: List[PreExpr] =
    presignature.toplevelExprs ::: allPreTheorems.flatMap(_.getAllPreExprs) ::: decls.flatMap(_.procdecl.prefpl.getAllPreExprs)
  def toplevelDeclaredVariables = presignature.vardeflist.map(_.toPreXov)
  /**
   * Signature types come before annotated variable types; distinct drops equal duplicates and
   * keeps first occurrences.
   */
  lazy val toplevelTypes: List[PreType] = (presignature.toplevelTypes ::: toplevelExprs.flatMap(_.getAllPreTypes)).distinct
  def toplevelOpdefs = presignature.opdeflist
  def specassertions: List[PreAssertion] = Nil
  def specranges: List[PreLabelRange] = Nil
  def asmNames: List[SymbolAndLocation] = Nil
  /**
   * Label definitions and references are split from the same token list by their own flags.
   */
  def labelDefs = labelTokens.filter(_.isDefinition)
  def labelRefs = labelTokens.filter(_.isReference)
  def findBaseContract(name: String, specnameOpt: Option[String], extratheorems: List[Theorem], locOpt: Option[Location]): Theorem =
    // Searches this spec's axioms and theorems, and the specs named in the header when a spec name
    // is given.
    findBaseContract(name, specnameOpt, allPreTheorems, extratheorems, speclist.map(_.spec), locOpt)
  /**
   * Declaration keyword tokens are added after the top-level ones.
   */
  override def keywordTokens = super.keywordTokens ::: decls.flatMap(_.keywordTokens)
}

abstract class PreComplexSpec extends PreSpec {
  def preGenDataSpec: PreSpec
}

abstract class PreDataASMSpec extends PreSpec {
  def dataasmtype: PreDataASMType
  def declsWA: List[PreASMDeclsWithAssertions]
}

abstract class PreReducedDataASMSpec extends PreSpec {
  def dataasmtype: PreDataASMType
  def contracts: List[PreAuxiliaryContractRestatement]
}

case class PreAuxiliaryContractRestatement(name: StringAndLocation, procname: SymbolAndLocation, invariantNames: List[StringAndLocation],
                                           optpre: Option[PreExpr], optpost: Option[PreExpr], optrely: Option[PreExpr],
                                           optguarantee: Option[PreExpr], keywords: List[StringAndLocation])

case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int)

case class PreSigOp(symloc: SymbolAndLocation, prio: Int, prety: PreType, op: Op, optdomain: Option[PreExpr], comment: String) extends OpDef {
  /**
   * Only the exact operation declared here matches.
   */
  def matches(numop: NumOp): Boolean = numop == op
}

case class PreSigVar(symloc: SymbolAndLocation, prety: PreType) {
  /**
   * Lazy, so the same PreXov object comes back every time. Its mutable xov slot therefore stays
   * shared between toplevelDeclaredVariables and toplevelExprs.
   */
  lazy val toPreXov: PreXov = PreXov(symloc.sym, symloc.loc, Some(prety))
}

case class PreSigProc(symloc: SymbolAndLocation, premethodtype: PreMethodType)

case class PreSignature(tycodeflist: List[PreSigTyCo], opdeflist: List[PreSigOp], vardeflist: List[PreSigVar],
                        procdeflist: List[PreSigProc]) {
  def toplevelOpdefs = opdeflist
  def toplevelExprs: List[PreExpr] = vardeflist.map(_.toPreXov) ::: opdeflist.flatMap(_.optdomain)
  /**
   * distinct removes equal duplicates among operation, variable and procedure types.
   */
  def toplevelTypes: List[PreType] =
    (opdeflist.map(_.prety) ::: vardeflist.map(_.prety) ::: procdeflist.flatMap(_.premethodtype.getAllPreTypes)).distinct
}

abstract class PreTheorem {
  def name: StringAndLocation
  def theorem: Theorem
  def getAllPreExprs: List[PreExpr]
}

case class PreSeqTheorem(name: StringAndLocation, preant: List[PreExpr], presuc: List[PreExpr], theorem: Theorem) extends PreTheorem {
  def getAllPreExprs = preant ::: presuc
}
