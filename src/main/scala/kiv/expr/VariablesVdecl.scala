package kiv.expr

import kiv.mvmatch.{PatRvardecl, PatVardecl, PatVdecl, Termmv}
import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait VariablesVdecl{self: Vdecl =>
  //Translate into a pattern -- occurrences of xovs from
  //ali are replaced by the match variables.
  def mvtize_tlvdecl_h(ali: List[(Xov, Termmv)]): PatVdecl = {
    self match {
      // The initial term goes through mvtize_h_pexpr; Rvardecl has only the variable to translate.
      case Vardecl(vari, term) => PatVardecl(vari.mvtize_h(ali), term.mvtize_h_pexpr(ali))
      case Rvardecl(vari) => PatRvardecl(vari.mvtize_h(ali))}}

}
