/*
 * Defines the messages exchanged between the prover and a user interface. Event subclasses carry
 * output, status and dialog requests outward. WaitableCommand subclasses carry the user's reply
 * back to a dialog that is waiting for it; most of them wrap an Option or have a default argument.
 */
package kiv.communication

import kiv.proof.{Seq, Tree}

trait Event
case class DisplayEvent(title: String, text: String) extends Event
case class WarnEvent(text: String) extends Event
case class StatusEvent(text: String) extends Event
case class FocusTreeEvent(treeid: Int, goal: Int) extends Event
case class GoalEvent(text: String) extends Event
case class TreeEvent(title: String, tree: Tree) extends Event
case class DevgraphEvent(projectname: String, graph: String) extends Event

/**
 * Lets a choice dialog work with arbitrary item values. stringify renders a value as text, and
 * validate takes the typed text and the optional selected item and returns a value paired with a
 * string.
 */
trait DialogValidator {
  def stringify(x: Any): String
  def validate(text: String, sel: Option[Any]): (Any, String)
}
/**
 * Each item pairs a display string with a value of any type, which is why the validator works on
 * Any.
 */
case class ChoiceDialogEvent(title: String, buttons: List[String], items: List[(String, Any)], defaultInput: Option[String], validator: DialogValidator) extends Event
case class OneChoiceDialogEvent(title: String, label: String, items: List[String], buttons: List[String]) extends Event
case class MoreChoicesEvent(title: String, items: List[String], buttons: List[String]) extends Event
case class ReadConfirmEvent(text: String) extends Event
case class WriteHeuristicEvent(heuristics: List[String]) extends Event
case class GoalPopupMenuEvent(seqlist: List[Seq]) extends Event
/**
 * The dialog receives the parser itself as a function from text to Seq, so it can turn the edited
 * text into a sequent without access to a signature.
 */
case class EditSequentWindowEvent(title: String, parse: String => Seq) extends Event

/** Replies to a waiting dialog. */
trait WaitableCommand
case class OwnchoiceDialogCommand(v: Option[(Any, String)]) extends WaitableCommand
case class OnechoiceDialogCommand(v: Option[((String, Int), String)]) extends WaitableCommand
case class MoreChoicesDialogCommand(v: Option[(List[(String, Int)], String)]) extends WaitableCommand
case class ConfirmYesCommand() extends WaitableCommand
case class ConfirmNoCommand() extends WaitableCommand
case class ConfirmCancelCommand() extends WaitableCommand
/** No arguments: cancelled. */
case class WriteHeuristicResult(names: List[String] = Nil) extends WaitableCommand
/**
 * The default -1 is not a valid position in any list.
 */
case class GoalPopupResult(index: Int = -1) extends WaitableCommand
case class EditSequentWindowResult(v: Option[Any]) extends WaitableCommand
