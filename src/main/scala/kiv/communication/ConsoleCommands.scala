/*
 * Turns console commands into actions on the open project. Each command case class wraps a
 * function from Devinfo to a new KIVInterface, and DevinfoCommand.apply runs that function only
 * when the current interface is a Devinfo. Commands that also mix in SubproofCommand are the ones
 * allowed while a subproof is open; SelectUnitCommand, BeginProofCommand and SaveProofCommand lack
 * that marker. ExitCommand needs no project.
 */
package kiv.communication

import kiv.gui.BasicIO
import kiv.heuristic.Applyrulecmdparam
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.rule.{Emptyarg, Oktestres}

abstract class DevinfoCommand(f: Devinfo => KIVInterface) extends CosiCommand {
  /**
   * Any interface that is not a Devinfo counts as no open project: f is never called, and the
   * result is whatever print_error_anyfail yields.
   */
  def apply(kiv: KIVInterface): KIVInterface = kiv match {
    case d: Devinfo => f(d)
    case _ => BasicIO.print_error_anyfail("No project is open")
  }
}

case class UnitsCommand() extends DevinfoCommand(_.devinput_units) with SubproofCommand
case class SelectUnitCommand(name: String) extends DevinfoCommand(_.devinput_select_unit(name))
case class LemmasCommand() extends DevinfoCommand(_.devinput_lemmas) with SubproofCommand
case class BeginProofCommand(lemma: String) extends DevinfoCommand(_.devinput_begin_proof(lemma))
case class ApplyRuleByNameCommand(rule: String)
  extends DevinfoCommand(_.devinput_apply_rule_arg(Applyrulecmdparam(true, rule, Emptyarg, "user", Oktestres))) with SubproofCommand
/**
 * The goal number travels together with the tree window read from the project's system info at the
 * moment the command runs.
 */
case class SwitchGoalCommand(goal: Int) extends DevinfoCommand(d => d.devinput_switch_goal_arg(d.devinfosysinfo.treewindow, goal)) with SubproofCommand
case class ChooseGoalCommand() extends DevinfoCommand(_.devinput_switch_goal) with SubproofCommand
case class NextGoalCommand() extends DevinfoCommand(_.devinput_switch_to_next_goal) with SubproofCommand
case class PreviousGoalCommand() extends DevinfoCommand(_.devinput_switch_to_previous_goal) with SubproofCommand
case class GoalinfoCommand() extends DevinfoCommand(_.devinput_show_goal_info) with SubproofCommand
case class OpenGoalsCommand() extends DevinfoCommand(_.devinput_show_open_goals) with SubproofCommand
case class TreeCommand() extends DevinfoCommand(_.devinput_show_tree) with SubproofCommand
case class CommentCommand(path: List[Int], text: String)
  extends DevinfoCommand(d => d.devinput_tree_update_comment_arg(d.devinfosysinfo.treewindow, path, text)) with SubproofCommand
/**
 * The sequent text is parsed against the current signature of the selected unit before
 * devinput_subproof_arg is called, so a parse error stops the command before any subproof starts;
 * the second argument is always an empty list.
 */
case class StartSubproofCommand(sequent: String)
  extends DevinfoCommand(d => d.devinput_subproof_arg(Parse.parse_sequent(sequent, d.get_unitinfo.unitinfocursig), Nil)) with SubproofCommand
case class SaveProofCommand() extends DevinfoCommand(_.devinput_save_proof)
/**
 * Showing the graph is only a side effect, and the same Devinfo is handed back unchanged.
 */
case class GraphCommand() extends DevinfoCommand(d => { d.show_davinci_graph_with_status; d }) with SubproofCommand
case class HtmlCommand() extends DevinfoCommand(_.devinput_html) with SubproofCommand
case class ConfigsCommand() extends DevinfoCommand(_.devinput_configs) with SubproofCommand
case class TokensCommand() extends DevinfoCommand(_.devinput_tokens) with SubproofCommand
/**
 * Needs no open project, so it bypasses DevinfoCommand and simply returns the interface it was
 * given.
 */
case object ExitCommand extends CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv
}
