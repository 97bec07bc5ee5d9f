/*
 * Declares the parsed, still-unresolved view of a module that later phases query for expressions,
 * types, procedures, labels, theorems and source tokens. PreAnyModule is the abstract interface to
 * those queries. PreStateModule answers most of them by delegating to its parsed enriched
 * specification. It adds the formulas and types of its abstraction relations, and the operations
 * and procedures of its operation/procedure map. Each operation or procedure mapping is one
 * PreOpProcRep case, either PreOpRep or PreProcRep.
 */
package kiv.parser

import kiv.expr.Type
import kiv.prog.Proc
import kiv.spec.EnrichedSpec4
import kivbasic.printer.{Location, StringAndLocation, SymbolAndLocation}
import kiv.module.{AnyModule, StateModule1}

/**
 * Common query interface over a parsed module; every accessor except toplevelTypevars must be
 * supplied by a concrete module.
 */
abstract class PreAnyModule { def module: AnyModule
                              def keywordTokens: List[StringAndLocation]
                              def toplevelExprs: List[PreExpr]
                              def toplevelTypeDefs: List[PreSigTyCo]
                              def toplevelTypes: List[PreType]
                              /**
                               * Derived rather than stored: concatenates the pretypevars of each
                               * top-level type in order, so a type variable used in two types
                               * appears twice.
                               */
                              def toplevelTypevars: List[PreTyOv] = toplevelTypes.flatMap(_.pretypevars)
                              def toplevelOpdefs: List[PreSigOp]
                              def toplevelProcdefs: List[PreSigProc]

                              def toplevelDeclarations: List[PreDeclaration]
                              def labelDefs: List[PreLabelToken]
                              def labelRefs: List[PreLabelToken]
                              def theoremNames: List[StringAndLocation]
                              def toplevelStrings: List[PreNumstring]
                              def toplevelNumerals: List[PreNumint]
                              def progTokens: List[StringAndLocation]

                              def kivComments: List[StringAndLocation]
                              def specassertions: List[PreAssertion]
                              def labelTokens: List[PreLabelToken]
                              def nameTokens: List[SymbolAndLocation]

                              def specifications: List[SpecAndLocation]
                              def importspecname: String
                              def allPreTheorems: List[PreTheorem]

                              /**
                               * The two maps are passed through to implementations, which decide
                               * which of the two each nested lookup uses.
                               */
                              def getAllPreProc(knownProcsL : Map[String, Proc], knownProcsR : Map[String, Proc]) : List[PreProc]
}

/**
 * One parsed abstraction relation, holding both the parsed and the resolved export and import
 * types plus its formula, optional procedures and keyword tokens.
 */
case class PreAbsRelation(exportpretype: PreType, importpretype: PreType, exporttype: Type, importtype: Type,
                         preabsfma : PreExpr, opteqproc : Option[PreProc], optcloneproc: Option[PreProc],
                         optfreeproc: Option[PreProc],
                         keywords: List[StringAndLocation])

/**
 * A single entry of a module's operation/procedure map; optloc is the position used to report it,
 * taken from the first recorded location and None when there is none.
 */
abstract class PreOpProcRep { def optloc : Option[Location]
                              def getAllPreProc : List[PreProc]
                              def toplevelExprs: List[PreExpr]
}
case class PreOpRep(preop: PreOp, preargs: List[PreAnyXov], concretepreproc : PreProc, preannotatedfpl: PreAnnotatedFpl, comment: StringAndLocation) extends PreOpProcRep {
  def toplevelExprs: List[PreExpr] = List(preop)
  def optloc = preop.locations.headOption
  def getAllPreProc = List(concretepreproc)
  /**
   * Gathers the argument variables followed by the expressions of the annotated formal parameter
   * list.
   */
  def getAllPreExprs : List[PreExpr] = preargs ::: preannotatedfpl.getAllPreExprs
}
case class PreProcRep( abstractpreproc: PreProc, prefpl: PreFpl, concretepreproc : PreProc, preannotatedfpl: PreAnnotatedFpl, comment: StringAndLocation) extends PreOpProcRep {
  /**
   * A procedure mapping contributes no top-level expressions; its procedures are reported only
   * through getAllPreProc, abstract before concrete.
   */
  def toplevelExprs: List[PreExpr] = List()
  def optloc = abstractpreproc.locations.headOption
  def getAllPreProc = List(abstractpreproc, concretepreproc)
  def getAllPreExprs : List[PreExpr] = prefpl.getAllPreExprs ::: preannotatedfpl.getAllPreExprs
}

case class PreStateModule(module: StateModule1, enrspec : EnrichedSpec4, preenrspec: PreEnrichedSpec,
                          absrels: List[PreAbsRelation],
                          preopprocmaplist: List[PreOpProcRep],
                          keywords: List[StringAndLocation]) extends PreAnyModule {
  def keywordTokens = keywords
  /**
   * Order is spec expressions, then one formula per abstraction relation, then the operation of
   * each PreOpRep entry.
   */
  def toplevelExprs = preenrspec.toplevelExprs ::: absrels.map(_.preabsfma) ::: preopprocmaplist.flatMap(_.toplevelExprs)
  def toplevelTypeDefs = preenrspec.toplevelTypeDefs
  /**
   * Each abstraction relation adds two types, export before import, after the spec's own types.
   */
  def toplevelTypes = preenrspec.toplevelTypes ::: absrels.flatMap(absrel => List(absrel.exportpretype, absrel.importpretype))
  def toplevelOpdefs = preenrspec.toplevelOpdefs
  def toplevelProcdefs = preenrspec.presignature.procdeflist

  def toplevelDeclarations: List[PreDeclaration] = preenrspec.decls
  def labelDefs = preenrspec.labelDefs
  def labelRefs = preenrspec.labelRefs
  def theoremNames = preenrspec.theoremNames
  def toplevelStrings = preenrspec.toplevelStrings
  def toplevelNumerals = preenrspec.toplevelNumerals
  def progTokens = preenrspec.progTokens
  /**
   * The enriched spec receives both maps, but procedures inside top-level expressions are resolved
   * with knownProcsR alone. From the abstraction relations only opteqproc is collected, and only
   * when it is present.
   */
  def getAllPreProc(knownProcsL : Map[String, Proc], knownProcsR : Map[String, Proc]) =
    preenrspec.getAllPreProc(knownProcsL, knownProcsR) :::
    toplevelExprs.flatMap(_.getAllPreProc(knownProcsR)) :::
    absrels.flatMap(_.opteqproc) ::: preopprocmaplist.flatMap(_.getAllPreProc)

  def kivComments = preenrspec.kivComments
  def specassertions = preenrspec.specassertions
  def labelTokens = preenrspec.labelTokens
  def nameTokens = preenrspec.asmNames
  def specifications = preenrspec.specifications
  /**
   * Read from the resolved module rather than from the parsed spec.
   */
  def importspecname = module.importspec.specname
  def allPreTheorems = preenrspec.theoremlist
}
