/*
 * PreClassSpec holds the parsed parts of a class-style specification and derives from them the
 * views a PreSpec needs: assertions, declarations, theorems, expressions, types, keywords and
 * machine names. Most derived lists are built by concatenating or flattening the constructor
 * lists, and the lazy vals compute once on first use. Labelled assertions come from declsWA and
 * feed specifications, specassertions and specranges, so those three share one source.
 */
package kiv.parser

import kiv.spec.Theorem

import kivbasic.printer.ZeroLocation
import kivbasic.printer.SymbolAndLocation
import kivbasic.printer.StringAndLocation
import kivbasic.printer.Location
import kivbasic.util.Primitive

/* specification */

case class PreClassSpec(asmname: SymbolAndLocation, asmtypeparams: List[PreTyOv],
                   speclist: List[SpecAndLocation], speccomment: StringAndLocation,
                   presignature: PreSignature, axiomlist: List[PreSeqTheorem],
                   submachinelist: List[SymbolAndLocation],
                   theoremlist: List[PreTheorem],
                   options: List[PreDataASMOption],
                   statevars: List[PreAnyXov], localstatevars: List[PreAnyXov], ghoststatevars: List[PreAnyXov], threadid: Option[PreAnyXov],
                   dataasmtype: PreDataASMType, crashspec: PreCrashSpecification,
                   declsWA: List[PreASMDeclsWithAssertions],
                   override val specKeywords : List[StringAndLocation]) extends PreSpec {
  override val labassertions: List[PreLabAssertion] = declsWA.flatMap(_.preLabAssertions)
  override val optPresignature: Option[PreSignature] = Some(presignature)
  /* the axiom list is not included */
  override def specifications = speclist ++ labassertions.flatMap(labass => labass.specopt)
  override def toplevelTypeDefs = presignature.tycodeflist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val declarations: List[PreDeclaration] = declsWA.flatMap(_.preASMDecls)
  /**
   * Axioms come before theorems; toplevelExprs and findBaseContract both read this combined list.
   */
  override lazy val allPreTheorems: List[PreTheorem] = axiomlist ++ theoremlist

  /**
   * The order follows the concatenation: signature expressions, the three kinds of state variable,
   * the thread id if present, then the data ASM type, crash spec, theorems and declarations. No
   * duplicates are removed here.
   */
  override lazy val toplevelExprs : List[PreExpr] = {
    presignature.toplevelExprs ++
    statevars ++
    localstatevars ++
    ghoststatevars ++
    threadid.toList ++
      dataasmtype.getAllPreExprs ++ crashspec.getAllPreExprs ++
    allPreTheorems.flatMap(_.getAllPreExprs) ++
      declsWA.flatMap(_.getAllPreExprs) }

  override lazy val toplevelDeclaredVariables : List[PreXov] = {
    presignature.vardeflist.map(_.toPreXov)
  }

  override lazy val toplevelTypes : List[PreType] = {
    val exprTypes = toplevelExprs.flatMap(_.getAllPreTypes)
    // only applied return types that carry a real source location
    val declReturnTypes = declsWA.flatMap(_.preASMDecls).map(_.optionalreturntype).filter(rt => rt.pretyapp && !(rt.pretyco.pretycoloc == ZeroLocation))
    // Expression types are merged with declaration return types first, and that result is then
    // merged with the signature's types.
    Primitive.detunion(presignature.toplevelTypes, Primitive.detunion(exprTypes, declReturnTypes))
  }
  override def toplevelOpdefs = presignature.toplevelOpdefs
  override lazy val specassertions: List[PreAssertion] = labassertions.flatMap(_.asserts)
  override lazy val specranges: List[PreLabelRange] = labassertions.flatMap(_.labranges)
  override def findBaseContract(baseContractName : String, specnameOpt : Option[String],
                       extratheorems : List[Theorem], baseContractNameLocOpt  : Option[Location]) : Theorem = {
    // Delegates to the overload, passing all axioms and theorems and the specs from speclist
    // without their locations.
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, speclist.map(kspec => kspec.spec), baseContractNameLocOpt)
  }

  /**
   * The extra keyword tokens follow the inherited ones in a fixed order: data ASM type, crash
   * spec, options, then declarations.
   */
  override def keywordTokens = super.keywordTokens ::: dataasmtype.keywordTokens ::: crashspec.keywordTokens ::: options.flatMap(_.keywordTokens) ::: declsWA.flatMap(_.keywordTokens)

  /**
   * The class's own name heads the list, followed by the submachines and then the names from the
   * data ASM type.
   */
  override lazy val asmNames: List[SymbolAndLocation] = asmname :: submachinelist ::: dataasmtype.asmNames
}
