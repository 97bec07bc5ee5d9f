/**
 * Heuristics. Entry point for SelectHeuristicsCommand: `HeuristicSwitch.run_heuristics(d)` runs the selected
 * heuristics (`sysinfo.select_heuristics_nogoal`). The only one is "proofscript": it replays the steps stored with
 * `set_heuristic_info("proofscript", Proofscriptheuinfo(rules))` on the current goal and the goals that follow, until
 * the script ends, no goal is left or a step fails; the unused rest is stored back. Unknown names are ignored.
 */
package kiv.heuristic

import scala.annotation.tailrec
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{ContextFct, Emptyarg, Rulearg, Testres}
import kiv.gui.{BasicIO, DialogFct}
import kivbasic.util.{Failure, KIVError}

/** intp: chosen interactively (then rulearg is not used and the rule runs without argument). */
case class Applyrulecmdparam(intp: Boolean, rulename: String, rulearg: Rulearg, heuname: String, testres: Testres)

abstract class Heuinfo
case class Proofscriptheuinfo(rules: List[(String, Rulearg)]) extends Heuinfo

object HeuristicSwitch {
  /** Applies rule to goal (goal number ginfo.goalno); the new goals record the heuristic unless the call is interactive. */
  def heu_switch(rule: String, optarg: Option[Rulearg], opttest: Option[Testres], heuname: String, goal: Seq,
                 ginfo: Goalinfo, d: Devinfo): Devinfo = {
    val origin = if (opttest.isDefined) rule else rule + " (heuristic " + heuname + ")"
    val d1 = ContextFct.rule_app(d, ginfo.goalno, goal, rule, optarg.getOrElse(Emptyarg), origin)
    if (opttest.isDefined) d1.correct_window
    d1
  }

  def run_heuristics(d: Devinfo): Devinfo = {
    val si = d.devinfosysinfo
    (if (si.select_heuristics_nogoal.contains("proofscript")) si.get_heuristic_info("proofscript") else None) match {
      case Some(Proofscriptheuinfo(rules)) if rules.nonEmpty => run_proofscript(d, rules)
      case _ => d
    }
  }

  private def run_proofscript(d0: Devinfo, rules: List[(String, Rulearg)]): Devinfo = {
    @tailrec def loop(d: Devinfo, sc: List[(String, Rulearg)]): (Devinfo, List[(String, Rulearg)]) = sc match {
      case (rule, arg) :: rest if d.devinfosysinfo.currentgoal > 0 =>
        val ui = d.get_unitinfo
        val next = try { Some(heu_switch(rule, Some(arg), None, "proofscript", ui.unitinfoseq, ui.unitinfogoalinfo, d)) }
                   catch {
                     case Failure => None
                     case e: KIVError => BasicIO.print_error(e.errorstringlist.mkString("\n")); None
                   }
        next match {
          case Some(d1) => loop(d1, rest)
          case None => (d, sc)
        }
      case _ => (d, sc)
    }
    val ui = d0.get_unitinfo
    val (d, rest) = loop(d0.set_devinfosysinfo(
      ui.unitinfosysinfo.set_a_backtrackpoint(ui.unitinfoctree, ui.unitinfoseqinfo, ui.unitinfobase)), rules)
    val k = rules.length - rest.length
    DialogFct.write_status("Proof script: " + k + " of " + rules.length + " steps applied" +
      rest.headOption.map(s => ", stopped at step " + (k + 1) + " (" + s._1 + ")").getOrElse(""))
    val d1 = d.set_devinfosysinfo(d.devinfosysinfo.set_heuristic_info("proofscript", Proofscriptheuinfo(rest)))
    d1.correct_window
    d1
  }
}
