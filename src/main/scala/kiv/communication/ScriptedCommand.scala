/*
 * Runs a wrapped command with preset dialog answers. On a Devinfo, the command is checked first
 * and then executed inside ScriptedDialog.run.
 */
package kiv.communication

import kiv.gui.{ScriptedAnswer, ScriptedDialog}
import kiv.kivstate.Devinfo

case class ScriptedCommand(command: CosiCommand, answers: List[ScriptedAnswer]) extends Command with CosiCommand  with SubproofCommand {
  override def apply(kiv: KIVInterface): KIVInterface = {
    kiv match {
      case d: Devinfo => d.apply_command_check(command)
      case _ => {}
    }
    ScriptedDialog.run(answers) { command.apply(kiv) }
  }

}
