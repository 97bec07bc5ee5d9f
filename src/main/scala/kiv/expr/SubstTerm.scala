/*
 * Substitutes a term inside a variable declaration, returning the same object when the term is
 * unchanged.
 */
package kiv.expr

import kiv.prog._

trait SubstTermVdecl {
  this: Vdecl =>

  def subst_trm(cterm: Expr, sterm: Expr) :Vdecl = this match {
    case Vardecl(vr, term) => val strm = term.subst_trm(cterm,sterm); if (term eq strm) this else Vardecl(vari,strm)
    case Rvardecl(_) => this
  }
}
