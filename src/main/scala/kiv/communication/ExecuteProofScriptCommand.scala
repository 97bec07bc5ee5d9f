/*
 * Command that runs the proof script on the given interface.
 */
package kiv.communication

case class ExecuteProofScriptCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.ExecuteProofScript()
}
