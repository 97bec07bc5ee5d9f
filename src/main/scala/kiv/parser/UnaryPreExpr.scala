/*
 * Base for one-argument formulas: the result type is always bool, and program tokens come from
 * fma.
 */
package kiv.parser

import kiv.expr.Expr
import kiv.mvmatch.PatExpr
import kiv.signature.GlobalSig

abstract class UnaryPreExpr extends PreExpr {
  val fma : PreExpr
  def expr_constr : Expr => Expr
  def patexpr_constr : PatExpr => PatExpr
  def typ = GlobalSig.bool_type
  override def progTokens = fma.progTokens
}
