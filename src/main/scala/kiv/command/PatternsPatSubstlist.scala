/*
 * Printing and term rewriting for a PatSubstlist: fpatsubstlist shows variables and terms as two
 * bracketed lists joined by an arrow, and mvtise_patspec keeps the variable list while mapping
 * each term through mvtise_patspec_term.
 */
package kiv.command

import kiv.expr.Xov
import kiv.mvmatch._
import kiv.printer.Prettyprint._

trait PatternsPatSubstlist {
  this: PatSubstlist =>
   def fpatsubstlist: String = {
     val varli = patsuvarlist
     val termli = patsutermlist
     " [" ++ varli.map(xpp).mkString(", ") ++ "]" ++ " → " ++
       "[" ++ termli.map(xpp).mkString(", ") ++ "]"
   }

  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatSubstlist =
    PatSubstlist(patsuvarlist,
      patsutermlist.map(_.mvtise_patspec_term(vars, mvs)))
}
