/*
 * Sealed hierarchy for an operation's type as parsed, each case keeping its keyword tokens with
 * their locations. Each case can also list the pre-expressions it contains.
 */
package kiv.parser

import kivbasic.printer._




abstract sealed class PreOperationType extends ExtractPreExprs {
  val keywordTokens : List[StringAndLocation]
  def getAllPreExprs : List[PreExpr]
}

case class PreAuxiliaryOperation(keyword: StringAndLocation, invariantNames: List[StringAndLocation], optpre: Option[PreExpr],
                                 optpost: Option[PreExpr]) extends PreOperationType {
  val keywordTokens = List(keyword)
  /**
   * The pre-expression comes first, then the post-expression, and an absent one adds nothing. The
   * invariant names are not expressions, so they are left out.
   */
  def getAllPreExprs = optpre.toList ::: optpost.toList
}

/** `initialize`, `interface` or `internal` (the keyword's text). */
case class PreOperationKind(keyword: StringAndLocation) extends PreOperationType {
  val keywordTokens = List(keyword)
  def getAllPreExprs: List[PreExpr] = Nil
}
