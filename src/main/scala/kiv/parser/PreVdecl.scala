/*
 * Parser-side variable declarations, either an expression with an initializer or a bare
 * expression, gather locations, tokens and nested pre-expressions from their parts in
 * expression-then-initializer order. They print by converting to the matching pattern declaration.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.printer.Prettyprint._
import kiv.util.KivType
import kivbasic.printer.SourceLocation

sealed abstract class PreVdecl extends KivType
                               with SourceLocation
                               with ExtractPreExprs
                               with ExtractTokens {
  /**
   * Each case maps to its pattern counterpart, with every part converted recursively.
   */
  def make_printable : PatVdecl =
    this match {case PreVardecl(expr, ter) => PatVardecl(expr.make_printable, ter.make_printable)
                case PreRvardecl(expr) => PatRvardecl(expr.make_printable)}
  /**
   * Printing goes through the pattern form, so parser objects share the pattern pretty-printer.
   */
  override def toString : String = xpp(make_printable)
}

case class PreVardecl(expr: PreExpr, ter: PrePExpr) extends PreVdecl {
  def locations = expr.locations ::: ter.locations
  /**
   * The initializer is added only when it is itself a PreExpr, so the list holds one or two
   * entries.
   */
  def getAllPreExprs = expr :: (ter match { case e: PreExpr => List(e) case _ => Nil })
  def progTokens = expr.progTokens ::: ter.progTokens
  def labelTokens = expr.labelTokens ::: ter.labelTokens
  def keywordTokens = expr.keywordTokens ::: ter.keywordTokens
}

case class PreRvardecl(expr: PreExpr) extends PreVdecl {
  def locations = expr.locations
  def getAllPreExprs = List(expr)
  def progTokens = expr.progTokens
  def labelTokens = expr.labelTokens
  def keywordTokens = expr.keywordTokens
}
