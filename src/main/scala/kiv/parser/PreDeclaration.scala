/*
 * Parse-tree records for procedure declarations (regular, external and data ASM operations) and
 * the data ASM extras around them: labeled assertions, label ranges, named invariants, crash
 * specifications and options. PreDeclaration works out the program, keyword tokens and
 * pre-expressions from procdecl. Subclasses prepend their own parts, so later passes can collect
 * every token and formula in a declaration with one call.
 */
package kiv.parser

import kivbasic.printer.{Location, StringAndLocation, SymbolAndLocation}

case class PreProcdecl(preproc: PreProc, prefpl: PreFpl, preprog: PrePExpr)

abstract class PreDeclaration {
  def procdecl: PreProcdecl
  /**
   * The declaration's program is the body of its procedure declaration. Its keyword tokens come
   * from that program.
   */
  def declarationProg: PrePExpr = procdecl.preprog
  def keywordTokens: List[StringAndLocation] = declarationProg.keywordTokens
  /**
   * Covers only the formal parameters. Expressions inside the body are reached through
   * declarationProg.
   */
  def getAllPreExprs: List[PreExpr] = procdecl.prefpl.getAllPreExprs
}

abstract class PreAnydeclaration extends PreDeclaration

case class PreRegularDeclaration(name: StringAndLocation, procdecl: PreProcdecl, declcomment: StringAndLocation) extends PreAnydeclaration

case class PreExtDeclaration(name: StringAndLocation, procdecl: PreProcdecl, properties: List[kiv.prog.Extproperty],
                             declcomment: StringAndLocation) extends PreAnydeclaration

/** A data ASM operation: its kind (`typ`) and its return type (unit at ZeroLocation when none is written). */
case class PreASMDeclaration(name: StringAndLocation, procdecl: PreProcdecl, typ: PreOperationType, optionalreturntype: PreType)
  extends PreDeclaration {
  /**
   * The operation type's tokens come before the program's, keeping source order.
   */
  override def keywordTokens = typ.keywordTokens ::: super.keywordTokens
  override def getAllPreExprs = typ.getAllPreExprs ::: super.getAllPreExprs
}

case class PreASMDeclsWithAssertions(preASMDecls: List[PreASMDeclaration], preLabAssertions: List[PreLabAssertion]) {
  /**
   * Declaration expressions come first, then the formula of every assertion in every labeled
   * assertion block.
   */
  def getAllPreExprs: List[PreExpr] = preASMDecls.flatMap(_.getAllPreExprs) ::: preLabAssertions.flatMap(_.asserts.map(_.fma))
  /**
   * Only declarations add keyword tokens; assertion blocks add none here.
   */
  def keywordTokens: List[StringAndLocation] = preASMDecls.flatMap(_.keywordTokens)
}

case class PreLabAssertion(specopt: Option[SpecAndLocation], asserts: List[PreAssertion], labranges: List[PreLabelRange])

case class PreAssertion(fma: PreExpr, tokenlocations: List[Location])

case class PreLabelRange(from: StringAndLocation, to: StringAndLocation)

case class PreNamedInvariant(name: StringAndLocation, fma: PreExpr)

case class PreDataASMType(namedInvariants: List[PreNamedInvariant], keywordTokens: List[StringAndLocation]) {
  def getAllPreExprs: List[PreExpr] = namedInvariants.map(_.fma)
  /**
   * Turns each invariant's name string into a Symbol and keeps its location.
   */
  def asmNames: List[SymbolAndLocation] = namedInvariants.map(n => SymbolAndLocation(Symbol(n.name.str), n.name.loc))
}

case class PreCrashSpecification(optfma: Option[PreExpr], keywordTokens: List[StringAndLocation]) {
  /**
   * Yields an empty list when no crash formula is written.
   */
  def getAllPreExprs: List[PreExpr] = optfma.toList
}

case class PreDataASMOption(keyword: StringAndLocation) {
  def keywordTokens = List(keyword)
}
