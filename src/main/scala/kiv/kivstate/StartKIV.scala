/*
 * Runs the prover's command loop. startdcosi opens the project in the working directory and then
 * repeatedly takes a command, first from the state's queued commands and otherwise from the front
 * end. It passes each command to run_command, which checks the subproof rule, applies the command,
 * closes a finished subproof and updates the shown goal.
 */
package kiv.kivstate

import kiv.communication.{CosiCommand, ExitCommand, KIVInterface}
import kiv.gui.{BasicIO, DialogFactory, DialogFct}
import kiv.project.Devgraph
import kiv.util.GlobalOptions
import kivbasic.util.{Failure, KIVError}

object StartKIV {
  /** Opens the project in the current directory and runs commands until exit or end of input. */
  def startdcosi(): Unit = {
    val dvg = try Devgraph.open_project(kiv.fileio.file.cwd) catch {
      case Failure => return
      case e: KIVError => BasicIO.print_error(e.errorstringlist.mkString("\n")); return
    }
    DialogFct.write_status("Project " + dvg.projectname + " opened; type help for the commands")
    var state: KIVInterface = Devinfo(dvg, Map(), "", Nil, Options(if (GlobalOptions.expert) List("expert") else Nil))
    while (true) {
      val cmd: CosiCommand = state match {
        case d: Devinfo if d.devinfocurrentcommands.nonEmpty =>
          // The queue is popped before the head runs, so a failing queued command is not run
          // again.
          state = d.set_current_devcommands(d.devinfocurrentcommands.tail)
          d.devinfocurrentcommands.head
        case _ => DialogFactory.getInstance.jkiv_read_command()
      }
      // ExitCommand ends the loop and returns.
      if (cmd == ExitCommand) return
      state = run_command(state, cmd)
    }
  }

  /** The new state, or the old one when the command fails. */
  def run_command(state: KIVInterface, cmd: CosiCommand): KIVInterface = try {
    state match {
      case d: Devinfo => d.apply_command_check(cmd)
      case _ =>
    }
    cmd.apply(state) match {
      case d: Devinfo =>
        val d1 = d.close_finished_subproof
        d1.correct_window
        d1
      case s => s
    }
  } catch {
    // A failure keeps the previous state; a KIVError is printed first.
    case Failure => state
    case e: KIVError => BasicIO.print_error(e.errorstringlist.mkString("\n")); state
  }
}
