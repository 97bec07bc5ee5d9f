package kiv.communication

import kiv.heuristic.HeuristicSwitch

trait Command {
  def apply(kiv: KIVInterface): KIVInterface
}

trait CosiCommand extends Command

/** Marks the commands allowed while a subproof is open. */
trait SubproofCommand extends Command

trait KIVInterface {
  def ExecuteProofScript(): KIVInterface
  def PrintProofScript(): KIVInterface
}

/** Some((_, heus)) selects heus without asking; None keeps the current selection. Then the heuristics run. */
case class SelectHeuristicsCommand(arg: Option[(Option[String], List[String])]) extends DevinfoCommand(d => {
  val sysinfo = d.devinfosysinfo
  val heus = arg.fold(sysinfo.select_heuristics_nogoal)(_._2).distinct
  HeuristicSwitch.run_heuristics(d.set_devinfosysinfo(sysinfo.heuristics_set(true, heus)))
}) with SubproofCommand
