/*
 * Applies a substitution from type variables to types throughout an expression by structural
 * recursion. Variables, including old, primed and double-primed ones, go through tysubst_xov, and
 * instantiated operators go through the type's tysubst. Compound nodes recurse into every child
 * before they are rebuilt. Several cases hand back the original node when each rewritten child is
 * the same object, which keeps unchanged subterms shared. Binders, WP, RG and temporal formulas
 * are rebuilt regardless.
 */
package kiv.expr

import kivbasic.util.Primitive.*

trait TypeSubstExpr{self: Expr =>
  def typesubst(tysub : Map[TyOv, Type]) : Expr =
    // An empty map returns the expression itself without any traversal.
    if (tysub.isEmpty) self
    else this.tysubst(tysub)


  def tysubst(tysub : Map[TyOv, Type]) : Expr =
    self match {
      case InstOp(op1, instty) =>
	val opinstty = instty.tysubst(tysub)
	InstOp(op1, opinstty)

      case xov : Xov => xov.tysubst_xov(tysub)
      case OldXov(xov) => 
	val rxov = xov.tysubst_xov(tysub)
	if(xov eq rxov) this else OldXov(rxov)
      case _ : Ap =>
	val exprli = this.apexprs
	val rexprli = smapcar(((term : Expr) => term.tysubst(tysub)), exprli)
	// The application is flattened into function plus arguments and is rebuilt only when some
	// element changed.
	if(exprli eq rexprli) self else Ap(rexprli.head, rexprli.tail)
      case b :Binder => 
	val rvl = TypeSubst.tysubst_xovlist(b.vl, tysub)
	val rfm = b.body.tysubst(tysub)
        b.Binder(rvl, rfm)
      case wpfma : WPFma =>
	val rprg = wpfma.prog.tysubst(tysub)
	val rfm  = wpfma.fma.tysubst(tysub)
	val rex = smapcar(((_ : ExceptionSpecification).tysubst(tysub)), this.exceptions)
        wpfma.WPFma(rprg, rfm, rex)

      case rgfma : RGFma =>
        val rvl = TypeSubst.tysubst_xovlist(rgfma.vl, tysub)
        val rrely = rgfma.rely.tysubst(tysub)
        val rguar = rgfma.guar.tysubst(tysub)
        val rinv = rgfma.inv.tysubst(tysub)
        val optrrun = rgfma.optrun.map(_.tysubst(tysub))
	val rprg = rgfma.prog.tysubst(tysub)
        val rfm  = rgfma.fma.tysubst(tysub)
        val rex=  rgfma.exceptions.map(_.tysubst(tysub))
        rgfma.RGFma(rvl, rrely, rguar,rinv, optrrun,
              rprg, rfm, rex)
      // Laststep, LastExc and Blocked are returned unchanged.
      case Laststep |  _ : LastExc => self
      case Prime(x) =>
        val rx = x.tysubst_xov(tysub)
        if(x eq rx) this else Prime(rx)

      case Dprime(x) =>
        val rx = x.tysubst_xov(tysub)
        if(x eq rx) this else Dprime(rx)

      case utlfma : UnaryTLFma =>
        val rfm = utlfma.fma.tysubst(tysub)
        utlfma.UnaryTLFma(rfm)


      case b : BinaryTLFma =>
        val rfm1  = b.fma1.tysubst(tysub)
        val rfm2 = b.fma2.tysubst(tysub)
        b.BinaryTLFma(rfm1, rfm2)

      case Numexpr(numexpr) =>
        val re = numexpr.tysubst(tysub)
        if(re eq numexpr) this else Numexpr(re)
      case b@Blocked => b

      case Varprogexpr(vl, prg) =>
        val rvl = TypeSubst.tysubst_xovlist(vl, tysub)
        val rprg = prg.tysubst(tysub)
        // Both the bound variables and the program must be identical for the original node to be
        // reused.
        if((vl eq rvl) && (prg eq rprg)) this else Varprogexpr(rvl, rprg)
    }
}
