/*
 * Holds the immutable session state of the prover and implements the unit commands on it. Devinfo
 * keeps the development graph, a map of installed units keyed by name, and the selected unit's
 * name. Unitinfo bundles one unit's data, proof state, current proof tree, subproof backups and
 * lemma base. Every change returns a new Devinfo, mostly through put_unitinfo, which also selects
 * the unit it stores. correct_window compares with the last goal text kept in the companion
 * object, so it only sends a goal when the unit or text changed.
 */
package kiv.kivstate

import kiv.command.{GoalsDevinfo, ProofScriptDevinfo, SubproofDevinfo, TreecommentDevinfo}
import kiv.communication.{CosiCommand, KIVInterface, SubproofCommand}
import kiv.gui.{BasicIO, DialogFct, ShowDavinciDevinfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.parser.DebugTokens
import kiv.printer.Prettyprint.pp
import kiv.project.{Devgraph, Unitdata}
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Tree, TreeConstrs, Treeinfo}
import kiv.signature.Currentsig
import kivbasic.util.Basicfuns.orl

/**
 * unitinfobackup is a stack of (pending commands, proof state, tree); close_finished_subproof pops
 * its head.
 */
case class Unitinfo(unitinfoname: String, unitinfodata: Unitdata, unitinfosysinfo: Systeminfo, unitinfotreeinfo: Treeinfo,
                    unitinfobackup: List[(List[CosiCommand], Systeminfo, Treeinfo)], unitinfobase: Lemmabase) {
  def unitinfocursig: Currentsig = unitinfodata.unitcursig
  def unitinfoctree: Tree = unitinfotreeinfo.treeinfotree
  def unitinfoseqinfo: List[Goalinfo] = unitinfotreeinfo.treeinfoinfos
  /**
   * Goal numbers are 1-based with 0 meaning none, so goal 3 is index 2 both in the goal infos and
   * in the tree's premises.
   */
  private def goalindex = {
    if (unitinfosysinfo.currentgoal == 0) BasicIO.print_error_anyfail("No goal selected.")
    unitinfosysinfo.currentgoal - 1
  }
  def unitinfogoalinfo: Goalinfo = unitinfoseqinfo(goalindex)
  def unitinfoseq: Seq = unitinfoctree.prems(goalindex)
}

/** The session: the project's development graph and the installed units, one of them selected. */
case class Devinfo(devinfodvg: Devgraph, devinfounits: Map[String, Unitinfo], devinfounit: String,
                   devinfocurrentcommands: List[CosiCommand], devinfooptions: Options)
  extends KIVInterface with GoalsDevinfo with ProofScriptDevinfo with SubproofDevinfo with TreecommentDevinfo with ShowDavinciDevinfo {

  /**
   * Fails with a message when devinfounit is not installed, as with the empty name of a fresh
   * session.
   */
  def get_unitinfo: Unitinfo = devinfounits.getOrElse(devinfounit, BasicIO.print_error_anyfail("No unit selected; select one with: unit NAME"))
  /**
   * Inserting or replacing a unit also makes it the selected one.
   */
  def put_unitinfo(u: Unitinfo): Devinfo = copy(devinfounits = devinfounits + (u.unitinfoname -> u), devinfounit = u.unitinfoname)
  def devinfosysinfo: Systeminfo = get_unitinfo.unitinfosysinfo
  def set_devinfosysinfo(s: Systeminfo): Devinfo = put_unitinfo(get_unitinfo.copy(unitinfosysinfo = s))
  def devinfoseqinfo: List[Goalinfo] = get_unitinfo.unitinfoseqinfo
  def devinfoctree: Tree = get_unitinfo.unitinfoctree
  def devinfobase: Lemmabase = get_unitinfo.unitinfobase
  def set_current_devcommands(cmds: List[CosiCommand]): Devinfo = copy(devinfocurrentcommands = cmds)

  def ExecuteProofScript(): KIVInterface = devinput_execute_proofscript
  def PrintProofScript(): KIVInterface = devinput_print_proofscript

  def apply_command_check(c: CosiCommand): Unit =
    // Looks the unit up directly, so a session without a selected unit does not fail here; while
    // recursivecalls is positive only SubproofCommand passes.
    if (!c.isInstanceOf[SubproofCommand] && devinfounits.get(devinfounit).exists(_.unitinfosysinfo.recursivecalls > 0))
      BasicIO.print_error_fail("This command is not allowed in a subproof.")

  /** The new tree of the current proof after a step; the goal position is kept where possible. */
  def put_tree(t: Tree, infos: List[Goalinfo]): Devinfo = {
    val u = get_unitinfo
    // Refreshes node count and the unsaved flag, then select_next_goal moves from the old current
    // goal to the next open main goal in the new infos.
    val s = u.unitinfosysinfo.setSysproofsteps(t.nodecount).setProofunchangedp(false).select_next_goal(t, infos)
    put_unitinfo(u.copy(unitinfosysinfo = s, unitinfotreeinfo = Treeinfo(t, infos)))
  }

  /** Shows the current goal when it differs from the one shown last. */
  def correct_window: Unit = devinfounits.get(devinfounit).foreach { u =>
    val s = u.unitinfosysinfo
    val open = u.unitinfoseqinfo.count(_.goaltype == Maingoaltype)
    val name = if (s.recursivecalls > 0) "subproof" else "proof of " + s.proofname
    val text = s.sysstate match {
      // Without a proof the text is empty: nothing is sent, but it is still recorded as shown.
      case _: Noproofstate => ""
      case _ if s.currentgoal == 0 => "No open goals: the " + name + " is complete."
      case _ => "Goal " + s.currentgoal + " (" + open + " open) of the " + name + ":\n" + pp(u.unitinfoseq)
    }
    // The pair is compared, so the same goal text in another unit is still sent.
    if (Devinfo.shown != (devinfounit, text)) {
      Devinfo.shown = (devinfounit, text)
      if (text != "") DialogFct.show_goal(text)
    }
  }

  /** A subproof without open goals gives way to the proof it was started from. */
  def close_finished_subproof: Devinfo = devinfounits.get(devinfounit) match {
    // Applies only at subproof depth, with a saved backup and no main goal left; otherwise the
    // state is returned unchanged.
    case Some(u) if u.unitinfosysinfo.recursivecalls > 0 && u.unitinfobackup.nonEmpty && !u.unitinfoseqinfo.exists(_.goaltype == Maingoaltype) =>
      val (cmds, s, t) = u.unitinfobackup.head
      DialogFct.write_status("Subproof finished")
      // Restores the outer proof's queued commands, state and tree, and pops the backup, so nested
      // subproofs unwind one level at a time.
      set_current_devcommands(cmds).put_unitinfo(u.copy(unitinfosysinfo = s, unitinfotreeinfo = t, unitinfobackup = u.unitinfobackup.tail))
    case _ => this
  }

  def devinput_units: Devinfo = {
    BasicIO.show_titled_info("Units of " + devinfodvg.projectname, devinfodvg.unitnames.map { n =>
      (if (n == devinfounit) "* " else if (devinfounits.contains(n)) "+ " else "  ") + n }.mkString("\n"))
    this
  }

  def devinput_select_unit(name: String): Devinfo =
    if (devinfounits.contains(name)) { DialogFct.write_status("Unit " + name + " selected"); copy(devinfounit = name) }
    else {
      // Installing returns a new graph, which replaces the old one before the unit is stored.
      val (dvg, data) = devinfodvg.install_unit(name, devinfooptions)
      val sysinfo = Systeminfo(Sysdatas(data.unitdir, data.unitbase.speclemmabases))
      DialogFct.write_status("Unit " + name + " installed, " + data.unitbase.thelemmas.length + " lemmas")
      // A new unit starts without a proof: an empty sequent as tree, no goal infos, no backups.
      copy(devinfodvg = dvg).put_unitinfo(Unitinfo(name, data, sysinfo, Treeinfo(TreeConstrs.mkseq(Nil, Nil), Nil), Nil, data.unitbase))
    }

  def devinput_lemmas: Devinfo = {
    BasicIO.show_titled_info("Lemmas of " + devinfounit, devinfobase.lemmas_text)
    this
  }

  def devinput_begin_proof(name: String): Devinfo = {
    val u = get_unitinfo
    val seq = orl(u.unitinfobase.thelemmas.get_lemma(name).thelemma, BasicIO.print_error_anyfail("Unknown lemma " + name))
    val (s0, tree, infos) = seq.analyse_proof(u.unitinfobase, u.unitinfosysinfo)
    // Resets the proof state; goal 0 first lets select_next_goal pick the first open main goal,
    // and keeping 0 backtrack points clears them.
    val s = s0.setSysstate(Goalstate(false)).setProofname(name).setSysproofsteps(tree.nodecount).setBacktrackpoints(0)
      .setTreewindow(1).setProofunchangedp(true).setCurrentgoal(0).select_next_goal(tree, infos)
    // Starting a proof drops any subproof backups of the previous one.
    put_unitinfo(u.copy(unitinfosysinfo = s, unitinfotreeinfo = Treeinfo(tree, infos), unitinfobackup = Nil))
  }

  def devinput_save_proof: Devinfo = {
    val u = get_unitinfo
    val s = u.unitinfosysinfo
    // Requires a proof state and a non-empty proof name.
    if (!s.current_proofp()) BasicIO.print_error_fail("You don't have a current proof.")
    val base = u.unitinfobase.save_lemma_proof(s.proofname, u.unitinfoctree, u.unitinfocursig)
    val open = u.unitinfoseqinfo.count(_.goaltype == Maingoaltype)
    // Example: two open main goals give "Proof of L saved, 2 open goals"; none gives "Proof of L
    // saved, proved".
    DialogFct.write_status("Proof of " + s.proofname + " saved" + (if (open == 0) ", proved" else ", " + open + " open goals"))
    // Marks the proof as saved, so restore_line stops reporting it as not saved.
    put_unitinfo(u.copy(unitinfobase = base, unitinfosysinfo = s.setProofunchangedp(true)))
  }

  def devinput_show_tree: Devinfo = {
    val s = devinfosysinfo
    if (s.sysstate.isInstanceOf[Noproofstate]) BasicIO.print_error_fail("No proof selected.")
    DialogFct.show_tree(if (s.recursivecalls > 0) "Subproof" else "Proof of " + s.proofname, devinfoctree)
    this
  }

  def devinput_html: Devinfo = {
    val u = get_unitinfo
    val data = u.unitinfodata
    // Only units with a module can be rendered as HTML.
    val module = data.unitmodule.getOrElse(BasicIO.print_error_anyfail("Unit " + u.unitinfoname + " is not a module."))
    val doc = data.unitdir.sub("doc")
    // Links climb two levels from the doc folder into each used spec's specification folder.
    val links = data.unitusedspecs.map(s => kiv.latex.Htmllink(s.specname, "../../" + s.specname + "/specification"))
    doc.write(u.unitinfoname + ".html", module.html_module(data.unitusedspecs, links))
    DialogFct.write_status("HTML of " + u.unitinfoname + " written to " + doc.file(u.unitinfoname + ".html"))
    this
  }

  def devinput_configs: Devinfo = {
    // Each entry pairs a label with one list of names.
    val configs = List(("heuristics:", List(devinfosysinfo.select_heuristics_nogoal)), ("options:", List(devinfooptions.optionlist)))
    BasicIO.show_titled_info("Configuration of " + devinfounit, kiv.command.unit.print_configs(configs))
    this
  }

  /** Overlapping or empty tokens are reported on standard error. */
  def devinput_tokens: Devinfo = {
    val data = get_unitinfo.unitinfodata
    DebugTokens.debugTokens(data.unittext, data.unitprespec, data.unitspec)
    DialogFct.write_status("Tokens of " + devinfounit + " checked")
    this
  }
}

object Devinfo {
  /**
   * Last (unit, goal text) handled by correct_window; shared by every Devinfo value in the
   * process.
   */
  private var shown: (String, String) = ("", "")
}
