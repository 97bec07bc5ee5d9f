/*
 * Parse node for while-style programs with a condition and a body. Subclasses supply the
 * constructors for plain programs and for patterns.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg}
import kiv.prog.Prog
import kivbasic.printer.StringAndLocation

abstract class PreAnyWhile extends PreProg {
  val bxp : PrePExpr
  val prog : PrePExpr
  val whileToken : StringAndLocation
  val doToken : StringAndLocation
  /**
   * The while and do keywords appear in locations and program tokens but never among label tokens.
   */
  def labelTokens = bxp.labelTokens ::: prog.labelTokens
  def progTokens = whileToken :: doToken :: bxp.progTokens ::: prog.progTokens
  def locations = whileToken.loc :: doToken.loc :: bxp.locations ::: prog.locations
  def prog_constr : (PExpr, PExpr) => Prog
  def patprog_constr : (PatPExpr, PatPExpr) => PatProg   
}
