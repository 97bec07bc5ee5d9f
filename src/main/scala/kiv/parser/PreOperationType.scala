package kiv.parser

import kivbasic.printer._




/**
 * Sealed, so every operation kind must be declared in this file.
 */
abstract sealed class PreOperationType extends ExtractPreExprs {
  val keywordTokens : List[StringAndLocation]
  def getAllPreExprs : List[PreExpr]
}
