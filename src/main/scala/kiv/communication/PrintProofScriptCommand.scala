/*
 * Command that prints the proof script through the given interface.
 */
package kiv.communication

case class PrintProofScriptCommand() extends Command with CosiCommand with SubproofCommand {
  override def apply(kiv: KIVInterface): KIVInterface = kiv.PrintProofScript()
}
