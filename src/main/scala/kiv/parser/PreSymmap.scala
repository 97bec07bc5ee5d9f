/*
 * PreSymmap's keywords, pre-expressions and pre-procedures all default to empty lists.
 * PreExprOrProc pairs a parsed expression or procedure with its pre-parse form and location.
 * toExprorproc wraps the parsed value as Isexpr or Isproc, and the pre-parse form is what the
 * collectors return.
 */
package kiv.parser

import kiv.module._
import kiv.expr._
import kiv.prog._
import kiv.util._
import kivbasic.printer._


sealed abstract class PreSymmap extends KivType{
  def keywords : List[StringAndLocation] = List()
  def allPreExprs : List[PreExpr]  = List()
  def getAllPreProc(knownProcsL : Map[String, Proc], knownProcsR : Map[String, Proc])  : List[PreProc]  =  List()


}


abstract class PreExprOrProc {
  def toExprorproc : Exprorproc
  def loc : Location
  def allPreExprs : List[PreExpr]
  def getAllPreProc(knownProcsR : Map[String, Proc]) : List[PreProc]
}
case class PreIsexpr(preexpr : PreExpr, expr : Expr, override val loc:Location) extends PreExprOrProc {
  def toExprorproc : Exprorproc = Isexpr(expr)
  def allPreExprs : List[PreExpr] = List(preexpr)
  /**
   * Delegates to the wrapped pre-expression, passing the known-procedure map on unchanged.
   */
  def getAllPreProc(knownProcsR : Map[String, Proc]) : List[PreProc] = preexpr.getAllPreProc(knownProcsR)
}
case class PreIsproc(preproc : PreProc, proc : Proc, override val loc:Location) extends PreExprOrProc {
  def toExprorproc : Exprorproc = Isproc(proc)
  def allPreExprs : List[PreExpr] = List()
  /**
   * Returns the wrapped pre-procedure itself whatever the map holds, where the expression case
   * searches inside its pre-expression instead.
   */
  override def getAllPreProc(knownProcsR : Map[String, Proc]) : List[PreProc] = List(preproc)
}
