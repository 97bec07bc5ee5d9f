/*
 * Parse node for let-style programs holding a declaration list and a body. Source locations and
 * program tokens list the let and in keywords first, then the declaration's, then the body's.
 */
package kiv.parser

import kiv.expr.PExpr
import kiv.mvmatch.{PatPExpr, PatProg, PatVdl}
import kiv.prog.{Vdecl, Prog}
import kivbasic.printer.StringAndLocation

abstract class PreAnyLet extends PreProg {
  val patvdl : PreVdl
  val prog : PrePExpr
  val letToken : StringAndLocation
  val inToken : StringAndLocation
  def prog_constr : (List[Vdecl], PExpr) => Prog
  def patprog_constr : (PatVdl, PatPExpr) => PatProg  
  /**
   * Subclasses supply both constructors, for plain programs and for patterns.
   */
  def locations = letToken.loc :: inToken.loc :: patvdl.locations ::: prog.locations
  def labelTokens = patvdl.labelTokens ::: prog.labelTokens
  def progTokens = letToken :: inToken :: patvdl.progTokens ::: prog.progTokens
}
