/*
 * Routes every message and question of the prover through one replaceable front end. DialogFactory
 * holds the current dialog, the console by default, in a volatile field that setDialog swaps.
 * DialogFct sends events to that dialog; for questions it sends first and then blocks until the
 * front end returns a command of the requested type.
 */
package kiv.gui

import kiv.communication._
import kiv.proof.Tree
import kivbasic.util.Basicfuns.fail

import scala.reflect.ClassTag

trait JKIVDialogInterface {
  def jkiv_send_scala(ev: Event): Unit
  def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T
  def jkiv_read_command(): CosiCommand
}

object DialogFactory {
  @volatile private var dialog: JKIVDialogInterface = jkiv.ConsoleDialog
  def getInstance: JKIVDialogInterface = dialog
  def setDialog(d: JKIVDialogInterface): Unit = { dialog = d }
}

object DialogFct {
  /** The front end's window; "" while there is none (messages then go to stdout). */
  @volatile var currentwindow = ""

  def send(ev: Event): Unit = DialogFactory.getInstance.jkiv_send_scala(ev)
  def ask[T >: Null <: WaitableCommand : ClassTag](ev: Event): T = {
    send(ev)
    // Must come after send, so the command waited for answers this event.
    DialogFactory.getInstance.jkiv_wait_for_command[T]()
  }

  private def confirm_answer(s: String): Option[Boolean] = ask[WaitableCommand](ReadConfirmEvent(s)) match {
    case ConfirmYesCommand() => Some(true)
    case ConfirmNoCommand() => Some(false)
    // Any other command counts as no answer.
    case _ => None
  }
  def confirm(s: String): Boolean = confirm_answer(s).getOrElse(false)
  /**
   * Unlike confirm, which treats no answer as no, this aborts through fail.
   */
  def confirm_or_cancel(s: String): Boolean = confirm_answer(s).getOrElse(fail)

  def warn(s: String): Unit = send(WarnEvent(s))
  def display(title: String, msg: String): Unit = send(DisplayEvent(title, msg))
  def write_status(s: String): Unit = send(StatusEvent(s))
  def focus_proof_tree(treeid: Int, goal: Int): Unit = send(FocusTreeEvent(treeid, goal))
  def show_goal(text: String): Unit = send(GoalEvent(text))
  def show_tree(title: String, tree: Tree): Unit = send(TreeEvent(title, tree))
  def showDevgraph(projectname: String): Unit = send(DevgraphEvent(projectname, kiv.project.Devgraph.jgraph))
}
