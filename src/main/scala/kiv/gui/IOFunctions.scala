package kiv.gui

import kiv.communication.{MoreChoicesDialogCommand, MoreChoicesEvent, OneChoiceDialogEvent, OnechoiceDialogCommand}
import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, Maingoaltype}
import kivbasic.util.Basicfuns.fail

object IOFunctions {
  /** "N: info", marked when N is the current goal; a scripted answer may name the goal by N. */
  def get_one_open_goalinfo(cur: Int, info: Goalinfo, infos: List[Goalinfo]): String =
    info.goalno + ": " + info.pp_goalinfo + (if (info.goalno == cur) "  (current)" else "")

  def print_open_goalinfo(s: Systeminfo, infos: List[Goalinfo]): Unit = {
    val open = infos.filter(_.goaltype == Maingoaltype)
    BasicIO.show_titled_info("Open goals", if (open.isEmpty) "No open goals."
                             else open.map(get_one_open_goalinfo(s.currentgoal, _, infos)).mkString("\n"))
  }
}

object OutputFunctions {
  private val buttons = List("OK", "Cancel")

  /** The chosen item's 1-based index and text; cancel fails. */
  def print_buttonlist(title: String, label: String, items: List[String]): (Int, String) =
    DialogFct.ask[OnechoiceDialogCommand](OneChoiceDialogEvent(title, label, items, buttons)).v match {
      case Some(((item, i), button)) if button != "Cancel" && i >= 0 => (i + 1, item)
      case _ => fail
    }

  /** The button pressed and the ticked items; cancel fails. */
  def print_multichoice_list(label: String, items: List[String]): (String, List[String]) =
    DialogFct.ask[MoreChoicesDialogCommand](MoreChoicesEvent(label, items, buttons)).v match {
      case Some((sel, button)) if button != "Cancel" => (button, sel.map(_._1))
      case _ => fail
    }
}
