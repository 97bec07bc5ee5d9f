/*
 * Wraps the DialogFct confirm, warn and display dialogs in message helpers for callers. Some
 * helpers abort afterwards by throwing kivbasic.util.Basicfuns.fail. The "_anyfail" helpers hand
 * back that fail value instead of throwing it. print_info joins its label and message into one
 * dialog text, and several other helpers build on it.
 */
package kiv.gui

object BasicIO {

  def print_confirm(str: String): Boolean = DialogFct.confirm(str)
  def print_confirm_or_cancel(str: String): Boolean = DialogFct.confirm_or_cancel(str)
  /**
   * Returns normally when the user confirms and throws Basicfuns.fail when they decline.
   */
  def print_confirm_fail(str: String) { if (print_confirm(str)) () else throw kivbasic.util.Basicfuns.fail }

  def print_error(str: String): Unit = DialogFct.warn(str)
  def print_error_fail(str: String) { print_error(str); throw kivbasic.util.Basicfuns.fail }
  /**
   * The result is the fail value itself, so the caller can throw it or use it wherever an
   * expression of any type is expected.
   */
  def print_error_anyfail(str: String) = { print_error(str); kivbasic.util.Basicfuns.fail }

  def show_info(msg: String) { DialogFct.display("Display", msg) }
  def show_titled_info(title: String, msg: String) { DialogFct.display(title, msg) }

  def show_info_anyfail(msg: String) = { DialogFct.display("Display", msg); kivbasic.util.Basicfuns.fail }
  def show_info_fail(msg: String) { DialogFct.display("Display", msg); kivbasic.util.Basicfuns.fail }
  def show_titled_info_fail(title: String, msg: String) = { DialogFct.display(title, msg); kivbasic.util.Basicfuns.fail }

  /**
   * The label and message are separated by a blank line ("\n\n") within one "Display" dialog.
   */
  def print_info(lbl: String, msg: String) { DialogFct.display("Display", lbl+"\n\n"+msg) }
  def print_titled_info(title: String, lbl: String, msg: String) { DialogFct.display(title, lbl+"\n\n"+msg) }
  def print_titled_info_html(title: String, lbl: String, msg: String) { DialogFct.display(title, "<HTML><PRE>\n"+lbl+"\n\n"+msg+"\n</PRE></HTML>\n") }
  def print_info_fail(lbl: String, msg: String) { print_info(lbl, msg); kivbasic.util.Basicfuns.fail }
  def print_info_anyfail(lbl: String, msg: String) = { print_info(lbl, msg); kivbasic.util.Basicfuns.fail }

  /**
   * Passes an empty label, so the dialog text starts with the two newlines that print_info puts
   * before the message.
   */
  def print_warning_fail(str: String) { print_info("", str); throw kivbasic.util.Basicfuns.fail }
  def print_warning_anyfail(str: String) = { print_info("", str); kivbasic.util.Basicfuns.fail }

  /**
   * When DialogFct.currentwindow equals "", the label goes to standard output instead of a warning
   * dialog.
   */
  def breakerror(lbl: String): Unit = {   
    if ("" == DialogFct.currentwindow) { println(lbl); kivbasic.util.Basicfuns.fail }
    else { DialogFct.warn(lbl); kivbasic.util.Basicfuns.fail }
  }

  /**
   * Branches the same way as breakerror, but its result type is inferred from the branches rather
   * than fixed to Unit.
   */
  def breakany(lbl: String) = {   
    if ("" == DialogFct.currentwindow) { println(lbl); kivbasic.util.Basicfuns.fail }
    else { DialogFct.warn(lbl); kivbasic.util.Basicfuns.fail }
  }

}
