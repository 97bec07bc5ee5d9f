/*
 * Adds a rewrite to pattern declaration lists that hands vars and mvs to each contained
 * declaration's own mvtise_patspec and rebuilds the list through PatConstrs.
 */
package kiv.command

import kiv.expr.Xov
import kiv.mvmatch.{PatConstrs, PatExpr, PatVdl, PatVdl1, PatVdl3}

trait PatternsPatVdl {
  // The self-type restricts this trait to PatVdl, so the method can match on this.
  this: PatVdl =>
  /**
   * Rewrites each declaration list; vdlmv and other forms stay unchanged.
   */
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatVdl = this match {
    case PatVdl1(patvdecllist1) =>
      PatConstrs.mkpatvdl1(patvdecllist1.map(vd => vd.mvtise_patspec(vars, mvs)))
    // The lists before and after vdlmv are both rewritten with the same vars and mvs, keeping
    // their order.
    case PatVdl3(patvdecllist1, vdlmv, patvdecllist2) =>
      PatConstrs.mkpatvdl3(patvdecllist1.map(vd => vd.mvtise_patspec(vars, mvs)),
        vdlmv, patvdecllist2.map(vd => vd.mvtise_patspec(vars, mvs)))
    case _ => this
  }
}
