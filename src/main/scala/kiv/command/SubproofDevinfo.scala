/*
 * Applies a named proof rule to the current goal and opens a subproof on a given sequent, both
 * working on the current unit's info held in Devinfo. Rule application runs only in goal state and
 * hands the rule to HeuristicSwitch.heu_switch. A subproof builds a fresh tree from the sequent
 * and pushes the outer proof's commands, sysinfo and tree info onto the unit's backup list.
 */
package kiv.command

import kiv.communication.CosiCommand
import kiv.fileio.GlobalFileDirNames
import kiv.heuristic._
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.proof.Treeinfo
import kivbasic.util.Basicfuns.fail

trait SubproofDevinfo { this : Devinfo =>

  /* *********************************************************************************************** *
   * *             apply rule with argument                                                        * *
   * *********************************************************************************************** */
  def devinput_apply_rule_arg(arg : Applyrulecmdparam) : Devinfo = {
    val Applyrulecmdparam(intp, rule_name, rule_arg, heu_name, test_res) = arg
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val c_tree = unit_info.unitinfoctree
    val seq_info = unit_info.unitinfoseqinfo
    val base = unit_info.unitinfobase

    // rules can only be applied while a goal is being worked on
    val sysinfo1 = sysinfo.sysstate match {
      case _:Goalstate => sysinfo
      case _ => fail
    }
    // In interactive mode, a backtrack point is recorded from the current tree, sequent info and
    // base before the rule changes them.
    val sysinfo2 = if (intp) sysinfo1.set_a_backtrackpoint(c_tree, seq_info, base) else sysinfo1

    // The intp flag picks what heu_switch gets: the rule argument only when not interactive, the
    // test result only when interactive.
    HeuristicSwitch.heu_switch(rule_name, if (intp) None else Some(rule_arg),
      (if (intp) Some(test_res) else None), heu_name,
      unit_info.unitinfoseq, unit_info.unitinfogoalinfo, set_devinfosysinfo(sysinfo2))

  }

  /* *********************************************************************************************** *
   * *             start a subproof for a sequent                                                  * *
   * *********************************************************************************************** */

  def devinput_subproof_arg(sub_seq : kiv.proof.Seq, sub_cmds : List[CosiCommand]) : Devinfo = {
    val old_cmds = devinfocurrentcommands
    val old_unitinfo = get_unitinfo
    val old_sysinfo = old_unitinfo.unitinfosysinfo
    val old_base = old_unitinfo.unitinfobase
    val old_backup = old_unitinfo.unitinfobackup

    // The sequent is analysed against the outer base to get the subproof's initial sysinfo, tree
    // and sequent infos.
    val (sub_sysinfo01, the_tree1, the_seqinfos1) = sub_seq.analyse_proof(old_base, old_sysinfo)
    // The subproof starts in goal state with no proof name. Its step count is the tree's node
    // count, its recursion depth is one more than before, and its backtrack points and tree window
    // are zero.
    val sub_sysinfo1 = sub_sysinfo01.setSysstate(Goalstate(false)).
      setProofname(GlobalFileDirNames.empty_name).
      setSysproofsteps(the_tree1.nodecount).
      setRecursivecalls(1 + sub_sysinfo01.recursivecalls).
      setBacktrackpoints(0).setTreewindow(0)
    val sub_sysinfo2 = sub_sysinfo1.setCurrentgoal(0).select_next_goal(the_tree1, the_seqinfos1)
    val sub_sysinfo = sub_sysinfo2.heuristics_set(true, Nil)
    // The newest entry goes in front and keeps what the outer proof needs: its commands, its
    // sysinfo and its tree info.
    val backup = (old_cmds,old_sysinfo,old_unitinfo.unitinfotreeinfo) :: old_backup
    val unit_info = old_unitinfo.copy(unitinfosysinfo= sub_sysinfo,
      unitinfotreeinfo= Treeinfo(the_tree1, the_seqinfos1), unitinfobackup= backup)

    val devinfo1 =  this.set_current_devcommands(sub_cmds).put_unitinfo(unit_info)
    devinfo1.correct_window
    devinfo1
  }

  // not supported: always fails
  def devinput_subproof : Devinfo = { fail }

}
