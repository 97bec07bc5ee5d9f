/*
 * Accumulates a match case's variables, threading the list through its pattern first, then its
 * program.
 */
package kiv.expr

import kiv.prog.MatchCase

trait AllvarsMatchCase {
  this: MatchCase =>

  def allvrs(vars: List[Xov]) = prog.allvrs(matchPat.allvrs(vars))

}
