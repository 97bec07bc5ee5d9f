/*
 * Rebuilds a procedure with its type substituted, going through the procedure cache.
 */
package kiv.expr

import kiv.prog.{Proc, ProcPdlConstrs}

trait TypeSubstProc { self: Proc =>
  def typesubst(tysub: Map[TyOv, Type]) =
    ProcPdlConstrs.mkcachedproc(this.procsym, this.proctype.typesubst(tysub), this.determp)

}
