package kiv.expr

import kivbasic.util.Primitive

trait TypeSubstType{self: Type =>
 
  /**
   * An empty substitution returns the type itself without walking it.
   */
  def typesubst(tysub : Map[TyOv, Type]) : Type =
    if (tysub.isEmpty) self
    else this.tysubst(tysub)

  def tysubst(tysub : Map[TyOv, Type]) : Type = {
    self match {
      case t@TyOv(_) =>
	tysub.getOrElse(t, this)
      case TyAp(tyco, tys) =>
	val stys = TypeSubst.tysubst_typelist(tys, tysub)
	// Returns the same object when no argument changed, so callers can detect "no change" with eq.
	if(stys eq tys) this else Type.mktyap(tyco, stys)}}

  //Returns None if matching fails. Otherwise a pair of two lists is returned: 
  //First list: Type Variables being matched
  //Second list: Types they are being matched to.
  def typematch(ty : Type) : Option[(List[TyOv], List[Type])] = this.tymatch(ty, Nil, Nil)

  def tymatch(ty : Type, tyvs: List[TyOv], tyts : List[Type]) : Option[(List[TyOv], List[Type])] = 
    self match {
      case t@TyOv(_) =>
	val ix =  Primitive.indexOf_eq(tyvs, t)
	// New variable: its binding is appended, keeping both lists aligned by index.
	if(ix == -1) Some((tyvs:::List(t), tyts:::List(ty)))
	else if(ty eq tyts(ix)) Some((tyvs, tyts))
	else  None //Conflict: Same variable should be matched to different types
      case TyAp(tyco, tys) =>
	if(!ty.tyapp || (ty.tyco != tyco)) None
	else if(tys.length != ty.typeargs.length) {
	  // The message is printed only for a function type matched against a non-function type.
	  if(!ty.funtypep && self.funtypep)
	    System.err.println("Internal error: Types " + self.pp_type + " and " + ty.pp_type + " with different argument numbers")
	  None}
	else TypeSubst.tymatch_list(tys, ty.typeargs, tyvs, tyts)}

}
