package kiv.gui

import kiv.communication._
import kivbasic.util.{Failure, KIVError}

import scala.reflect.ClassTag

/**
  * A ScriptedAnswer answers one scriptable dialog. Different fields are relevant for
  * different subtypes of Event:
  *
  * @param index  for OneChoiceDialog with selectable items: item to select.
  *               for MoreChoicesDialog: selected item, used when no indices are given.
  *               for ChoiceDialog: selects the item that is used for filling text and validation.
  *               for GoalPopupMenu: the chosen item.
  * @param indices for MoreChoicesDialog: selected items.
  *                for WriteHeuristics: indices of selected heuristics, used when no text is given.
  * @param text   for ChoiceDialog: input into textfield.
  *               for OneChoiceDialog: name of the item to select, used when no index is given.
  *               for MoreChoicesDialog: names of further selected items separated by comma.
  *               for WriteHeuristics: names of selected heuristics separated by comma (alternative to indices)
  *               for EditSequentWindow: text to be parsed.
  * @param button for ChoiceDialog, OneChoiceDialog, MoreChoicesDialog
  *               and ReadConfirm: name of the button to be pressed.
  *               default: the first button other than Cancel, else the first button, else OK.
  *               ReadConfirm has no default and needs Yes, No or Cancel.
  * @param cancel cancels the dialog.
  */
case class ScriptedAnswer(index: Option[Int] = None, indices: List[Int] = Nil,
                              text: Option[String] = None, button: Option[String] = None,
                              cancel: Boolean = false)

/** Answers scriptable events from a list of answers and passes everything else to the inner dialog. */
class ScriptedDialog(inner: JKIVDialogInterface, answers0: List[ScriptedAnswer]) extends JKIVDialogInterface {
  private var answers = answers0

  /**
   * Counts consumed answers, so messages number answers starting at 1.
   */
  private var used = 0

  /** answers still to be used */
  def remaining = answers.length

  /** reply is set by jkiv_send_scala and cleared by jkiv_wait_for_command. */
  private var reply: Option[WaitableCommand] = None

  /** when a script is found not to fit, a descriptive message. */
  var failure: Option[String] = None

  /** When KIV sends a scriptable event while answers remain, the next answer becomes the reply.
   * Other events go to the inner dialog. */
  override def jkiv_send_scala(ev: Event) = {
    // Once a failure is recorded, later scriptable events go to the inner dialog, so no further
    // answers are consumed after a mismatch.
    if(answers.nonEmpty && failure.isEmpty && ScriptedDialog.scriptable(ev)) {
      val a = answers.head
      answers = answers.tail
      used += 1
      ScriptedDialog.reply(ev, a) match {
        case Right(cmd) => reply = Some(cmd)
        case Left(err) =>
          failure = Some(s"Answer $used does not fit the dialog ${ScriptedDialog.describe(ev)}: $err")
          // A mismatching answer still gets a cancel reply so the waiting caller is released; run
          // reports the failure afterwards.
          reply = Some(ScriptedDialog.cancel(ev))
      }
    } else inner.jkiv_send_scala(ev)
  }

  /** When a reply for a scriptable event is recorded, it is returned; otherwise the inner dialog is asked. */
  override def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]) : T = reply match {
    case None => inner.jkiv_wait_for_command[T]()
    case Some(cmd) =>
      // The reply is cleared before the type check, so each recorded reply is handed out at most
      // once.
      reply = None
      cmd match {
        case c: T => c
        case _ =>
          // The failure is set before throwing so that run reports this message instead of the
          // bare Failure.
          failure = Some(s"Answer $used: KIV waited for ${t.runtimeClass.getSimpleName}, not for ${cmd.getClass.getSimpleName}")
          throw Failure
      }
  }

  /** Commands are read from the inner dialog. */
  override def jkiv_read_command() = inner.jkiv_read_command()
}

object ScriptedDialog {
  /**
    * Runs a KIV script that expects a sequence of dialog answers
    *
    * @param answers A list of scripted answers
    * @param body Code that consumes the entries in answers
    * @tparam A arbitrary
    * @return whatever body returns
    */
  def run[A](answers: List[ScriptedAnswer])(body: => A) : A = {
    val inner = DialogFactory.getInstance
    val scripted = new ScriptedDialog(inner, answers)
    DialogFactory.setDialog(scripted)
    val res = try {
      body
    } catch {
      // The inner dialog is restored here as well as in finally because the throw expression
      // evaluates print_error_anyfail before finally runs. This way the reporting call runs with
      // the inner dialog installed.
      case ex: Throwable if scripted.failure.isDefined =>
        DialogFactory.setDialog(inner)
        throw BasicIO.print_error_anyfail(scripted.failure.get)
    } finally {
      DialogFactory.setDialog(inner)
    }
    // A failure recorded without an exception, such as a cancelled mismatch, is raised here after
    // the body returns.
    scripted.failure.foreach(str => throw BasicIO.print_error_anyfail(str))
    // Unused answers count as an error, so a script must match the dialogs exactly.
    if(scripted.remaining > 0) {
      throw BasicIO.print_error_anyfail(s"${scripted.remaining} of ${answers.length} answers were not used; the step is undone.")
    }
    res
  }

  /**
   * This must list the same event types that cancel and reply handle.
   */
  def scriptable(ev: Event) = ev match {
    case _: ChoiceDialogEvent | _:OneChoiceDialogEvent | _: MoreChoicesEvent |
         _: ReadConfirmEvent | _: WriteHeuristicEvent | _:GoalPopupMenuEvent |
         _: EditSequentWindowEvent => true
    case _ => false
  }

  def describe(ev: Event) = ev match {
    case e: ChoiceDialogEvent =>      s""""${e.title}""""
    case e: OneChoiceDialogEvent =>   s""""${e.title}""""
    case e: MoreChoicesEvent =>       s""""${e.title}""""
    case e: ReadConfirmEvent =>       s"""confirm "${e.text.linesIterator.nextOption().getOrElse("")}""""
    case _: WriteHeuristicEvent =>    "heuristics"
    case _: GoalPopupMenuEvent =>     "goal popup"
    case e: EditSequentWindowEvent => s"""edit "${e.title}""""
    case _ => ev.getClass.getSimpleName
  }

  def cancel(ev: Event) : WaitableCommand = ev match {
    case _: ChoiceDialogEvent =>      OwnchoiceDialogCommand(None)
    case _: OneChoiceDialogEvent =>   OnechoiceDialogCommand(None)
    case _: MoreChoicesEvent =>       MoreChoicesDialogCommand(None)
    case _: ReadConfirmEvent =>       ConfirmCancelCommand()
    case _: WriteHeuristicEvent =>    WriteHeuristicResult()
    case _: GoalPopupMenuEvent =>     GoalPopupResult()
    case _: EditSequentWindowEvent => EditSequentWindowResult(None)
    case _ => throw new IllegalArgumentException("not a scriptable dialog: "+ev)
  }

  /** selects the button text to use. */
  private def pickButton(buttons: List[String], a: ScriptedAnswer): Either[String, String] = a.button match {
    case Some(s) =>
      if(buttons.contains(s)) Right(s)
      else Left(s"unknown button '$s', expected one of ${buttons.mkString(", ")}")
    case None =>
      // For buttons ["Cancel","OK"] the default is "OK", for ["Cancel"] it is "Cancel", and for no
      // buttons it is "OK".
      Right(buttons.find {_ != "Cancel"}.getOrElse(buttons.headOption.getOrElse("OK")))
  }

  /** finds an item by its leading name/symbol, e.g. `"A"` in `"A: (A B)"` */
  private def itemNamed(items: List[String], name: String): Either[String, Int] = {
    /** leading name of an item, up to a colon or whitespace */
    def key(item: String) = item.trim.takeWhile(c => c!=':' && !c.isWhitespace)

    items.indexWhere { it =>
      // "A: (A B)" matches both "A" and "A: (A B)". When several items match, the first one wins.
      key(it)==name || it.trim==name
    } match {
      case -1 => Left(s"no item named '$name'")
      case i => Right(i)
    }
  }

  private def checkIndex(i: Int, size: Int): Either[String, Int] =
    if(i<0 || i>=size) Left(s"index $i out of range 0..${size-1}") else Right(i)

  /** turns an exception of f into a description. */
  private def parse[T](f: => T): Either[String, T] = try {
    Right(f)
  } catch {
    // KIVError is caught before Throwable so that its full error list is kept.
    case e: KIVError => Left(s"KIV rejected the input: ${e.errorstringlist.mkString("\n")}")
    case ex: Throwable => Left(s"KIV rejected the input: ${ex.getMessage}")
  }

  /** composes a reply or describes why a is no valid reply to ev. */
  def reply(ev: Event, a: ScriptedAnswer): Either[String, WaitableCommand] = if(a.cancel) Right(cancel(ev)) else ev match {
    case e: ChoiceDialogEvent =>
      for {
        button <- pickButton(e.buttons, a)
        selected <- a.index match {
          case Some(i) =>     checkIndex(i, e.items.size).map { i => Some(e.items(i)._2) }
          case None =>        Right(None)
        }
        // Text is taken from the explicit text first, then the selected item, then the dialog's
        // default input.
        text <- a.text.orElse(selected.map(e.validator.stringify)).orElse(e.defaultInput).toRight("give an index or a text")
        value <- parse { e.validator.validate(text, selected)._1 }
      } yield OwnchoiceDialogCommand(Some((value, button)))

    case e: OneChoiceDialogEvent =>
      if(e.items.isEmpty) {
        // With no items, only the button matters and the item is sent as ("", -1).
        pickButton(e.buttons, a).map { button => OnechoiceDialogCommand(Some((("",-1),button))) }
      } else for {
        button <- pickButton(e.buttons, a)
        index <- a match {
          // An index takes precedence over a text.
          case ScriptedAnswer(Some(i),_,_,_,_) => checkIndex(i, e.items.size)
          case ScriptedAnswer(None,_,Some(t),_,_) => itemNamed(e.items, t)
          case _ => Left("give an index or the name of an item as text")
        }
      } yield OnechoiceDialogCommand(Some(((e.items(index),index),button)))

    case e: MoreChoicesEvent =>
      val named = a.text.toList.flatMap { _.split(",").map(_.trim).filter(_.nonEmpty) }.map { itemNamed(e.items,_) }
      named.collectFirst { case Left(err) => err } match {
        case Some(err) => Left(err)
        case None =>
          // Indices override index, and named items are appended without removing duplicates. For
          // example, indices [0,2] plus text "B" naming item 1 give [0,2,1].
          val idx = (if(a.indices.nonEmpty) a.indices else a.index.toList) ++ named.collect { case Right(i) => i }
          idx.find { i => i<0 || i>= e.items.size } match {
            case Some(i) => Left(s"index $i out of range 0..${e.items.size-1}")
            case None => pickButton(e.buttons, a).map { button =>
              MoreChoicesDialogCommand(Some((idx.map { i => (e.items(i),i) },button)))
            }
          }
      }

    case _: ReadConfirmEvent =>
      // The match is case-insensitive, and there is no default button.
      a.button.map(_.toLowerCase) match {
        case Some("yes") => Right(ConfirmYesCommand())
        case Some("no") =>  Right(ConfirmNoCommand())
        case Some("cancel") => Right(ConfirmCancelCommand())
        case _ => Left("answer with button Yes, No or Cancel")
      }

    case e: WriteHeuristicEvent =>
      val names = a.text match {
        case Some(t) => t.split(",").map(_.trim).filter(_.nonEmpty).toList
        // Out-of-range indices are silently dropped here, unlike for MoreChoicesEvent.
        case None => a.indices.filter { i => i>=0 && i<e.heuristics.size}.map { e.heuristics }
      }
      names.find {s => !e.heuristics.contains(s)} match {
        case Some(s) => Left(s"unknown heuristic '$s'")
        case None => Right(WriteHeuristicResult(names))
      }

    // A missing index becomes -1, which checkIndex rejects.
    case e: GoalPopupMenuEvent => checkIndex(a.index.getOrElse(-1),e.seqlist.size).map { i => GoalPopupResult(i)}

    case e: EditSequentWindowEvent =>
      a.text.toRight("give the edited text").flatMap { t => parse(e.parse(t)) }.map { v => EditSequentWindowResult(Some(v)) }

    case _ => Left("not a scriptable dialog: "+ev)
  }
}
