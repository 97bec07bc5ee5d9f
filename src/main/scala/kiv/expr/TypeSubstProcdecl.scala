/*
 * Applies a type substitution to a procedure declaration's value, reference and output parameters
 * and to its body, keeping the procedure itself unchanged.
 */
package kiv.expr

import kiv.prog.{Fpl, Procdecl}

trait TypeSubstProcdecl { 
  self: Procdecl =>
  
  def tysubst(tysub: Map[TyOv, Type]) : Procdecl = {
    val Procdecl(proc, Fpl(valv, refv, outv), body) = this
    Procdecl(proc, Fpl(valv.map(_.typesubst_xov(tysub)), refv.map(_.typesubst_xov(tysub)),
                             outv.map(_.typesubst_xov(tysub))), body.typesubst(tysub))
  }
}
