package kiv.parser

import kiv.expr.Xov
import kivbasic.printer.Location

case class PrePolyXov(polyxovsym : Symbol, _loc : Location, optpretype : Option[PreType] = None) extends PreExpr with PreAnyXov {
  val xovsym : Symbol = polyxovsym
  val xovloc : Location = _loc
  def locations = List(_loc)
  /**
   * Stays null until assigned, and until then typ throws NullPointerException.
   */
  var xov : Xov = null
  def typ = xov.typ  
}
