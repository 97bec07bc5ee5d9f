/*
 * Substitutes type variables in a variable's type. A changed type yields a new variable with the
 * same symbol and flexibility, registered in the global signature cache.
 */
package kiv.expr

trait TypeSubstXov {self : Xov =>
   def tysubst_xov(tysub : Map[TyOv, Type]) : Xov = {
     val ty = self.typ
     val rty = ty.tysubst(tysub)
     if(rty eq ty) this
     else { 
       val sym = this.xovsym
       val newxov = Xov(sym, rty, this.flexiblep)
       kiv.signature.GlobalSig.add_cached_entry(newxov)}
   }

   def typesubst_xov(tysub : Map[TyOv, Type]) : Xov =
     if(tysub.isEmpty) self
     else this.tysubst_xov(tysub)

}
