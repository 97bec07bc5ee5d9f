/*
 * Handles a user command that applies a proof rule to the current goal. The command object first
 * checks that a proof session is open. apply_rule then parses the rule text against the goal's
 * signature and variables, turns any named lemma into its sequent and variable instantiation, and
 * passes the result to ContextFct.ckivrule_app. The reported helper wraps each stage, so a failure
 * either becomes a specific error message or passes through.
 */
package kiv.command

import kiv.communication.{KIVInterface, Command, CosiCommand, SubproofCommand}
import kiv.gui.BasicIO
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.parser.Parse
import kiv.proof.Seq
import kiv.rule._
import kivbasic.util.{Failure, KIVError}

case class ApplyRuleCommand(rule: String) extends Command with CosiCommand with SubproofCommand {
  /**
   * Only a Devinfo carries an open proof; any other interface state is rejected with an error.
   */
  def apply(kiv: KIVInterface) = kiv match {
    case d:Devinfo => ApplyRuleCommand.apply_rule(d, rule)
    case _ => BasicIO.print_error_anyfail("No proof is open")
  }
}

object ApplyRuleCommand {
  /**
   * Runs f. A bare Failure is rethrown when silent is None and replaced by the silent message
   * otherwise, while a KIVError always prints its error strings joined by newlines; other
   * exceptions pass through.
   */
  private def reported[A](silent: Option[String])(f: => A): A = try {
    f
  } catch {
    case Failure if silent.isEmpty => throw Failure
    case Failure => BasicIO.print_error_anyfail(silent.get)
    case e2: KIVError => BasicIO.print_error_anyfail(e2.errorstringlist.mkString("\n"))
  }

  private def with_lemma(arg: Rulearg, devinfo: Devinfo): Rulearg = {
    // Describes the origin of a lemma for error messages
    def from(optspecinst: Option[(String, String)]) = optspecinst match {
      case None => ""
      case Some((spec, inst)) =>
        " from specification " + spec + (if (inst == "") "" else "[" + inst + "]")
    }

    // Get a lemma's sequent or fail
    def lemma(optspecinst: Option[(String, String)], name: String) = {
      reported(Some("Unknown lemma " + name + from(optspecinst))) {
        optspecinst match {
          case None => devinfo.devinfobase.theseqlemmas.get_lemma(name).thelemma
          case Some((spec, inst)) =>
            devinfo.devinfosysinfo.sysdatas.speclemmabases.get_speclemma_plus(spec, inst, name)
        }
      }
    }

    // Compute the instantiation for a lemma.
    def lemma_inst(lemmaseq: Seq, inst: Instlist, name: String, optspecinst: Option[(String, String)]) = {
      val free = lemmaseq.free
      // The fold starts from an empty term substitution but keeps the user's type substitution,
      // and type matches accumulate across pairs. Each pair re-keys the user's variable to the
      // lemma's free variable with the same symbol, so x := t binds the lemma's x to t and extends
      // tysubst by matching x's type against t's type.
      inst.subst.foldLeft(Instlist(Map(), inst.tysubst))((instlist, p: (kiv.expr.Xov, kiv.expr.Expr)) => {
        val Instlist(subst, tysubst) = instlist
        val (x, t) = p
        // Find the generic variable in the lemma.
        val genx = free.find(_.xovsym == x.xovsym).
          getOrElse(BasicIO.print_error_anyfail("Variable " + x.xovsym.name + " does not occur in lemma " + name + from(optspecinst)))
        // Add the type instantiation.
        val tysubst1 = genx.typ.mtch_type(t.typ, tysubst).
          getOrElse(BasicIO.print_error_anyfail("Type " + t.typ + " of the term for " + x.xovsym.name +
            " does not fit to type " + genx.typ + " " + ("of the variable in lemma " + name + from(optspecinst))))
        // Add the instantiation of the Xov.
        (Instlist(subst + (genx -> t), tysubst1))
      })
    }

    // Only apply-lemma, rewrite and ACI-rewrite arguments get their sequent and instantiation
    // filled in; every other argument is returned as parsed.
    arg match {
      case a: ApplyLemmaarg =>
        val seq = lemma(a.applylemmaoptspecinst, a.applylemmaname)
        val instlist = lemma_inst(seq, a.applylemmainst, a.applylemmaname, a.applylemmaoptspecinst)
        a.copy(seq = seq, instlist = instlist)
      case a: Rewritearg =>
        val seq = lemma(a.rewriteoptspecinst, a.rewritelemmaname)
        val instlist = lemma_inst(seq, a.rewriteinst, a.rewritelemmaname, a.rewriteoptspecinst)
        a.copy(seq = seq, instlist = instlist)
      case a: ACIRewritearg =>
        val seq = lemma(a.rewriteoptspecinst, a.rewritelemmaname)
        val instlist = lemma_inst(seq, a.rewriteinst, a.rewritelemmaname, a.rewriteoptspecinst)
        a.copy(seq = seq, instlist = instlist)
      case _ => arg
    }
  }

  /** Applies a rule to the open goal.
    * @param devinfo session state
    * @param text the rule string as entered by the user with all arguments
    * @return modified session state
    */
  def apply_rule(devinfo: Devinfo, text: String): Devinfo = {
    val unit_info = devinfo.get_unitinfo
    if (!unit_info.unitinfosysinfo.sysstate.isInstanceOf[Goalstate]) BasicIO.print_error_anyfail("No goal to apply a rule to")
    val seq = unit_info.unitinfoseq
    val (rule_name, arg01) = reported(Some("Cannot parse rule " + text)) {
      Parse.parse_rulearg(text, unit_info.unitinfocursig, seq.vars)
    }
    // With None, a Failure from lemma lookup or instantiation propagates unchanged, because those
    // steps already printed their own messages.
    val rule_arg = reported(None) {
      with_lemma(arg01, devinfo)
    }
    reported(None) {
      ContextFct.ckivrule_app(devinfo, rule_name, rule_arg, Oktestres)
    }
  }
}
