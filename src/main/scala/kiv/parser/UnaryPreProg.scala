/*
 * Base for programs that wrap one subprogram after a leading keyword token.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg}
import kiv.prog.Prog
import kivbasic.printer.StringAndLocation

abstract class UnaryPreProg extends PreProg {
  val prog: PrePExpr
  val progToken : StringAndLocation
  /**
   * The keyword goes first in locations and program tokens, but labels come from the subprogram
   * only.
   */
  override def locations = progToken.loc :: prog.locations
  override def progTokens =  progToken :: prog.progTokens
  override def labelTokens =  prog.labelTokens
  def prog_constr : PExpr => Prog
  def patprog_constr : PatPExpr => PatProg
}
