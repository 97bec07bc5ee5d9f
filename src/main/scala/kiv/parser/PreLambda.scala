/*
 * Parse node for a lambda that binds a variable list over a body and builds a plain or pattern
 * lambda.
 */
package kiv.parser

import kiv.expr.{Expr, ExprConstrs, Type, Xov}
import kiv.mvmatch.{PatConstrs, PatExpr, PatVl}
import kivbasic.printer.Location

case class PreLambda(lambdaLocation : Location, val vl : PreVl, val fma : PreExpr) extends PreBinder {
  def locations = lambdaLocation :: vl.locations ++ fma.locations
  def expr_constr : (List[Xov], Expr) => Expr = ExprConstrs.mklambda
  def patexpr_constr: (PatVl, PatExpr) => PatExpr = PatConstrs.mkpatlambda
  /**
   * Throws ClassCastException unless vl is a PreVl1. The bound variables' types become the
   * argument types and fma's type the result.
   */
  def typ = Type.mkfuntype(vl.asInstanceOf[PreVl1].patvarlist1.map(_.typ), fma.typ)
}
