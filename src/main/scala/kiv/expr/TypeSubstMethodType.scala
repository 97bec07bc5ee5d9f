/*
 * Gives MethodType a type substitution that rebuilds it with one map applied to its parameter and
 * result types.
 */
package kiv.expr

import kiv.prog.MethodType

trait TypeSubstMethodType {
  self: MethodType =>
    def typesubst(tysub: Map[TyOv, Type]): MethodType =
      // thisparam is copied unchanged; only the three parameter lists and the result type are
      // substituted.
      MethodType(mvalueparams.map(_.typesubst(tysub)),
                 mvarparams.map(_.typesubst(tysub)),
                 moutparams.map(_.typesubst(tysub)),
                 resulttype.typesubst(tysub), thisparam)

}
