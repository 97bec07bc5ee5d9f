package kiv.expr

import kiv.mvmatch.{PatAsg, PatCasg, PatRasg, Termmv, PatAssign}
import kiv.prog.{Asg, Assign, Casg, Rasg}

trait VariablesAssign{self: Assign =>
  //Translate into a pattern -- occurrences of xovs from
  //ali are replaced by the match variables.
  def mvtize_tlasg_h(ali: List[(Xov, Termmv)]): PatAssign =
    self match {
      // The Asg term goes through mvtize_h_pexpr, while the Casg term uses mvtize_h.
      case Asg(vari, term) => PatAsg(vari.mvtize_h(ali), term.mvtize_h_pexpr(ali))
      // Rasg has no term; only the variable is translated.
      case Rasg(vari) => PatRasg(vari.mvtize_h(ali))
      case Casg(vari, term) => PatCasg(vari.mvtize_h(ali), term.mvtize_h(ali))}
 }
