/*
 * Goal-navigation commands for the proof window, mixed into Devinfo. The switch commands choose a
 * target goal in one of three ways: by argument, by a button dialog, or by cycling forward or
 * backward over the Maingoaltype entries. Each then calls devinput_switch_goal_arg, which
 * validates the goal, records a backtrack point, makes it current, focuses the tree window and
 * returns the updated Devinfo. The two show commands only print goal information and are typed
 * Nothing, so they never return normally.
 */
package kiv.command

import kiv.gui.{BasicIO, DialogFct, IOFunctions, OutputFunctions}
import kiv.gui.BasicIO.{print_error_fail, print_info_anyfail, print_info_fail, print_warning_anyfail, print_warning_fail}
import kiv.kivstate.{Devinfo, Noproofstate}
import kiv.proof.{Goalinfo, GoalinfoFct, Maingoaltype}
import kivbasic.util.Basicfuns.fail

trait GoalsDevinfo {
  this: Devinfo =>

  /** args:
    * treeid goal
    * action:
    * switches to the goal treeid:goal in the window treeid and calls restore line
    */
  def devinput_switch_goal_arg(treeid: Int, goal: Int): Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo
    val c_tree = devinfoctree
    val base = devinfobase
    if sysinfo.sysstate.isInstanceOf[Noproofstate] then print_error_fail("No proof selected.")
    if (treeid != sysinfo.treewindow) then print_warning_fail("You selected the wrong tree window.")
    // A goal of 0 would index seq_info(-1) below, so fail ends the command here without a message.
    if (goal == 0) then fail
    if (goal > seq_info.length) then print_error_fail("We don't have that many open goals!")
    val info = seq_info(goal - 1)
    // Only main goals may be selected, so numbers that reach other goal types are refused.
    if (!(info.goaltype == Maingoaltype)) then
      print_warning_fail("That's not a legal goal to switch to.")
    // The backtrack point is built from the old c_tree, seq_info and base before the current goal
    // changes, so it holds the state from before the switch. The goal is stored twice: once
    // translated through get_goalno and once as the raw number.
    val new_sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base).
      setOutcurrentgoal(GoalinfoFct.get_goalno(goal, seq_info)).setCurrentgoal(goal)

    val id = sysinfo.treewindow
    // Focusing is skipped when treewindow is 0 or negative.
    if id>0 then DialogFct.focus_proof_tree(id,goal)

    new_sysinfo.restore_line
    set_devinfosysinfo(new_sysinfo)
  }

  /** asks with a button list window which goal to switch to and calls devinput_switch_goal_arg */
  def devinput_switch_goal: Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo
    if sysinfo.sysstate.isInstanceOf[Noproofstate] then print_info_fail("No proof selected.","")
    val pos = sysinfo.currentgoal
    // Only Maingoaltype entries are offered, and names keeps their order, so button k matches
    // gooses(k-1).
    val gooses = seq_info.filter(info => info.goaltype == Maingoaltype)
    val names = gooses.map(info => IOFunctions.get_one_open_goalinfo(pos,info,seq_info))
    if (names.isEmpty) then print_info_fail("","You have no goals to switch to!")
    val res = OutputFunctions.print_buttonlist("Switch Goal","Switch to which goal?",names)
    // res._1 is 1-based, so picking the second button switches to gooses(1).goalno.
    devinput_switch_goal_arg(sysinfo.treewindow, gooses(res._1 - 1).goalno)
  }

  /** switches to the next open and relevant goal */
  def devinput_switch_to_next_goal: Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo
    if sysinfo.sysstate.isInstanceOf[Noproofstate] then print_info_fail("No proof selected.","")
    val pos = GoalinfoFct.get_goalno(sysinfo.currentgoal, seq_info)
    val gooses = seq_info.filter(info => info.goaltype == Maingoaltype)
    if (gooses.isEmpty) then BasicIO.print_info_anyfail("", "You have no goals to switch to!")
    // Wraps around: with 3 main goals, pos 3 gives next 1 and pos 2 gives next 3.
    val next = if (pos < gooses.length) (pos + 1) else (1)
    devinput_switch_goal_arg(sysinfo.treewindow, gooses(next - 1).goalno)
  }

  /** switches to the previous open and relevant goal */
  def devinput_switch_to_previous_goal: Devinfo = {
    val sysinfo = devinfosysinfo
    val seq_info = devinfoseqinfo
    if sysinfo.sysstate.isInstanceOf[Noproofstate] then print_info_fail("No proof selected.","")
    val pos = GoalinfoFct.get_goalno(sysinfo.currentgoal, seq_info)
    val gooses = seq_info.filter(info => info.goaltype == Maingoaltype)
    if (gooses.isEmpty) then BasicIO.print_info_anyfail("", "You have no goals to switch to!")
    // Mirror of the forward case: with 3 main goals, pos 1 wraps to 3 and pos 3 gives 2.
    val next = if (pos > 1) (pos - 1) else (gooses.length)
    devinput_switch_goal_arg(sysinfo.treewindow, gooses(next-1).goalno)
  }

  /** shows the info of the currently selected goal */
  def devinput_show_goal_info: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val seq_info = tree_info.treeinfoinfos
    val sel_number = sysinfo.currentgoal
    // A currentgoal of 0 means nothing is selected, and the default goal info avoids indexing
    // seq_info(-1).
    val ginfo = if(0 == sel_number) Goalinfo.default_goalinfo else seq_info(sel_number - 1)
    if (sysinfo.currentgoal == 0) then print_warning_anyfail("No goal selected.")
    print_info_anyfail("Displaying current goal-info:",ginfo.pp_goalinfo)
  }

  def devinput_show_open_goals: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val seq_info = tree_info.treeinfoinfos
    if sysinfo.sysstate.isInstanceOf[Noproofstate] then print_warning_anyfail("No proof selected.")
    IOFunctions.print_open_goalinfo(sysinfo, seq_info)
    // Printing returns normally, so fail ends the command, matching the Nothing result type.
    fail
  }
}

