/*
 * Base for primed variable nodes, which build from a Xov and defer program tokens to fma.
 */
package kiv.parser

import kiv.expr.{Expr, Xov}
import kiv.mvmatch.PatExpr

abstract class PrimedXov extends PreExpr {
  val fma : PreExpr
  def expr_constr : Xov => Expr
  def patexpr_constr : PatExpr => PatExpr
  override def progTokens = fma.progTokens
}
