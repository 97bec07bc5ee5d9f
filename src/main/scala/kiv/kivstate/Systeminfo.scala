/*
 * Describes one unit's proof state as an immutable record with copy-based setters. Systeminfo
 * tracks whether a proof is open and its name, and the current goal number, 1-based with 0 for
 * none. It also tracks tree size, subproof depth, a stack of undo points, the selected heuristics
 * with their stored data, and whether the proof changed since saving. restore_line reports these
 * on the status line.
 */
package kiv.kivstate

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.DialogFct
import kiv.heuristic.Heuinfo
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.proof.{Goalinfo, GoalinfoFct, Maingoaltype, Tree}

sealed abstract class Sysstate
/** Working on the goals of a proof. */
case class Goalstate(heuristicsrunningp: Boolean) extends Sysstate
case class Noproofstate() extends Sysstate

/** Names of the options set. */
case class Options(optionlist: List[String])

case class Sysdatas(moduledirectory: Directory, speclemmabases: List[Speclemmabase])

case class Systeminfo(sysdatas: Sysdatas, sysstate: Sysstate = Noproofstate(), proofname: String = GlobalFileDirNames.empty_name,
                      currentgoal: Int = 0, outcurrentgoal: Int = 0, treewindow: Int = 0, sysproofsteps: Int = 0,
                      recursivecalls: Int = 0, backtrackpoints: List[(Tree, List[Goalinfo], Lemmabase)] = Nil,
                      heuristicsp: Boolean = false, heuristics: List[String] = Nil, heuinfos: Map[String, Heuinfo] = Map(),
                      proofunchangedp: Boolean = true) {
  def setSysstate(s: Sysstate) = copy(sysstate = s)
  def setProofname(s: String) = copy(proofname = s)
  def setCurrentgoal(n: Int) = copy(currentgoal = n)
  def setOutcurrentgoal(n: Int) = copy(outcurrentgoal = n)
  def setTreewindow(n: Int) = copy(treewindow = n)
  def setSysproofsteps(n: Int) = copy(sysproofsteps = n)
  def setRecursivecalls(n: Int) = copy(recursivecalls = n)
  def setProofunchangedp(b: Boolean) = copy(proofunchangedp = b)
  /** Keeps the newest n undo points. */
  def setBacktrackpoints(n: Int) = copy(backtrackpoints = backtrackpoints.take(n))
  def set_a_backtrackpoint(t: Tree, infos: List[Goalinfo], base: Lemmabase) = copy(backtrackpoints = (t, infos, base) :: backtrackpoints)

  /**
   * Both conditions are needed: a proof state with the empty name does not count.
   */
  def current_proofp(): Boolean = !sysstate.isInstanceOf[Noproofstate] && proofname != GlobalFileDirNames.empty_name

  /** The first main goal from the current position on, else the first main goal, else 0. */
  def select_next_goal(t: Tree, infos: List[Goalinfo]): Systeminfo = {
    val main = infos.filter(_.goaltype == Maingoaltype).map(_.goalno)
    // Example: main goals 2, 5, 7 with current goal 4 select 5; current 8 wraps to 2; no main
    // goals give 0.
    val goal = main.find(_ >= currentgoal).orElse(main.headOption).getOrElse(0)
    copy(currentgoal = goal, outcurrentgoal = GoalinfoFct.get_goalno(goal, infos))
  }

  def heuristics_set(b: Boolean, heus: List[String]) = copy(heuristicsp = b, heuristics = heus)
  /**
   * Returns the selected names whatever heuristicsp says.
   */
  def select_heuristics_nogoal: List[String] = heuristics
  def set_heuristic_info(name: String, info: Heuinfo) = copy(heuinfos = heuinfos + (name -> info))
  def get_heuristic_info(name: String): Option[Heuinfo] = heuinfos.get(name)

  def restore_line: Unit = DialogFct.write_status(sysstate match {
    case _: Noproofstate => "No proof selected"
    case _ =>
      (if (recursivecalls > 0) "Subproof (level " + recursivecalls + ")" else "Proof of " + proofname) +
        ": goal " + currentgoal + ", " + sysproofsteps + " nodes" + (if (proofunchangedp) "" else ", not saved")
  })
}
