/*
 * Applies renaming or substitution to a single variable declaration. repl_vdeclvar renames the
 * declared variable, and every other method changes only a Vardecl's initial term, returning an
 * Rvardecl unchanged. Each returns this when the changed part comes back as the same object.
 */
package kiv.expr

import kiv.prog._

trait SubstReplVdecl { self: Vdecl => 
  def repl_vdeclterm(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Vdecl = this match {
    case Vardecl(v,term) =>
      val rtrm = term.repl(varlist, repllist, trp)
      if(term eq rtrm) this else Vardecl(vari,rtrm) 
    case Rvardecl(v) => this
  } 
  

  def repl_vdeclvar(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Vdecl = this match {
    case Vardecl(v,term) =>
      val rv = v.repl_xov(varlist,repllist)
      if(v eq rv) this else Vardecl(rv,term) 
    case Rvardecl(v) =>
      val rv = v.repl_xov(varlist,repllist)
      if(v eq rv) this else Rvardecl(rv)

  }
  
  
  def tlsubs_vdeclterm(vs : List[Xov], varlist : List[Xov], terlist : List[Expr], selp : Boolean) : Vdecl = this match {
    case Vardecl(v,term) =>
      val strm = term.tlsubs(vs, varlist, terlist, selp)
      if(term eq strm) this else Vardecl(vari,strm) 
    case Rvardecl(v) => this
  }
  
  
  def substflex_vdeclterm(varlist : List[Xov], terlist : List[Expr]) : Vdecl = this match {
    case Vardecl(v,term) =>
      val strm = term.substflex(varlist, terlist)
      if(term eq strm) this else Vardecl(vari,strm) 
    case Rvardecl(v) => this
  }
  
 
  /**
   * Same body as tlsubs_vdeclterm: the term goes through tlsubs with all four arguments.
   */
  def tlsubst_vdeclterm(vs : List[Xov], varlist : List[Xov], terlist : List[Expr], selp : Boolean) : Vdecl = this match {
    case Vardecl(v,term) =>
      val strm = term.tlsubs(vs, varlist, terlist, selp)
      if(term eq strm) this else Vardecl(vari,strm) 
    case Rvardecl(v) => this
  }
}
