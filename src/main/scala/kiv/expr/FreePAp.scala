/*
 * Computes a procedure application's free-variable helpers with FreeVars' sequential traversals
 * over its papexprs.
 */
package kiv.expr

import scala.collection.mutable.{HashSet,ListBuffer}

trait FreePAp {
  self: PAp =>

  def cotr_prog_h:(HashSet[Xov], ListBuffer[Xov]) = FreeVars.cotr_sequential(papexprs)
  def trans_prog_h:ListBuffer[Xov] = FreeVars.trans_sequential(papexprs)
}
