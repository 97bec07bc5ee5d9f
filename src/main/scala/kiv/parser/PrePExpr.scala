/*
 * Declares an abstract pre-parse expression type that prints by converting itself to a printable
 * pattern expression, and a sealed label-token wrapper around a located string.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.util._
import kivbasic.printer._

abstract class PrePExpr extends KivType with SourceLocation with PrePExprExtractFct with ExtractTokens {
  def preexprp = false
  var respexpr : PExprorPatPExpr
  def preprogp = false
  def make_printable : PatPExpr
  /**
   * Printing goes through make_printable, so toString fails if that conversion fails.
   */
  override def toString = kiv.printer.Prettyprint.xpp(make_printable)
}




sealed abstract class PreLabelToken(val token : StringAndLocation)
{
  /**
   * All three kind tests default to false, so a token subclass answers true only for the tests it
   * overrides.
   */
  def isDefinition = false
  def isReference = false
  def isConstruct = false
}
