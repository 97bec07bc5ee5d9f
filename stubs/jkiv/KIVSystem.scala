// Plain stand-in for the graphical front end: a console that reads commands from standard input and prints the prover's events.
package jkiv

import kiv.command.ApplyRuleCommand
import kiv.communication._
import kiv.gui.{DialogFct, JKIVDialogInterface, PTTree, ScriptedAnswer, ScriptedDialog}
import kiv.printer.Prettyprint.pp
import kiv.proof.Tree
import kivbasic.util.Basicfuns.fail

import java.io.{BufferedReader, InputStreamReader}
import java.util.concurrent.LinkedBlockingQueue
import scala.reflect.ClassTag
import scala.util.control.NonFatal

/** Reads standard input on a daemon thread and ends when the prover's (main) thread ends. */
class KIVSystem(mainThread: Thread) extends Runnable {
  def run(): Unit = {
    val reader = new Thread(() => KIVSystem.read_input())
    reader.setDaemon(true)
    reader.start()
    DialogFct.currentwindow = "console"
    mainThread.join()
  }
}

object KIVSystem {
  private val lines = new LinkedBlockingQueue[Option[String]]()

  def read_input(): Unit = {
    val in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))
    Iterator.continually(in.readLine()).takeWhile(_ != null).foreach(l => lines.put(Some(l)))
    lines.put(None)
  }

  /** The next input line; None at the end of input (and ever after). */
  def next_line(): Option[String] = {
    val l = lines.take()
    if (l.isEmpty) lines.put(None)
    l
  }

  private val words: List[(String, String, String => CosiCommand)] = List(
    ("units", "list the project's units (* selected, + installed)", _ => UnitsCommand()),
    ("unit NAME", "select a unit, installing it first", SelectUnitCommand(_)),
    ("lemmas", "list the unit's lemmas with their sequents", _ => LemmasCommand()),
    ("begin LEMMA", "begin a proof of a lemma", BeginProofCommand(_)),
    ("rule TEXT", "apply a rule with its argument, e.g. rule insert lemma L with x := t", ApplyRuleCommand(_)),
    ("apply RULE", "apply a rule by name through the heuristic switch", ApplyRuleByNameCommand(_)),
    ("goal N", "switch to goal N", a => SwitchGoalCommand(a.toInt)),
    ("goals", "choose the goal to switch to", _ => ChooseGoalCommand()),
    ("next", "switch to the next goal", _ => NextGoalCommand()),
    ("previous", "switch to the previous goal", _ => PreviousGoalCommand()),
    ("goalinfo", "show the current goal's info", _ => GoalinfoCommand()),
    ("opengoals", "show the open goals", _ => OpenGoalsCommand()),
    ("tree", "show the proof tree", _ => TreeCommand()),
    ("comment PATH TEXT", "set the comment of a tree node (PATH as shown by tree, . for the root)", comment),
    ("subproof SEQUENT", "start a subproof for a sequent", StartSubproofCommand(_)),
    ("save", "store the current proof in the lemma base", _ => SaveProofCommand()),
    ("printscripts", "extract proof scripts", _ => PrintProofScriptCommand()),
    ("runscript", "run the current proof's script", _ => ExecuteProofScriptCommand()),
    ("graph", "show the development graph", _ => GraphCommand()),
    ("html", "write the module as HTML", _ => HtmlCommand()),
    ("configs", "show the unit's configuration", _ => ConfigsCommand()),
    ("tokens", "check the tokens of the unit's specification file", _ => TokensCommand()),
    ("answers A1 | A2 ... : COMMAND", "run COMMAND with scripted dialog answers, each made of\n" +
      "      index=N  indices=N,M  button=B  cancel  text=T (the rest)   (numbers from 0)", scripted),
    ("exit", "end the session", _ => ExitCommand))

  private def comment(arg: String): CosiCommand = {
    val (path, text) = arg.span(!_.isWhitespace)
    CommentCommand(if (path == ".") Nil else path.split('.').map(_.toInt).toList, text.trim)
  }

  private def scripted(arg: String): CosiCommand = arg.indexOf(" : ") match {
    case -1 => throw new IllegalArgumentException("no ' : ' before the command")
    case i => ScriptedCommand(command(arg.drop(i + 3)).getOrElse(throw new IllegalArgumentException("no command after ' : '")), arg.take(i).split(" \\| ").toList.map(answer))
  }

  private def answer(s: String): ScriptedAnswer = {
    val (fields, text) = s.indexOf("text=") match {
      case -1 => (s, None)
      case i => (s.take(i), Some(s.drop(i + 5)))
    }
    fields.trim.split("\\s+").filter(_.nonEmpty).foldLeft(ScriptedAnswer(text = text)) { (a, f) =>
      f.split("=", 2) match {
        case Array("cancel") => a.copy(cancel = true)
        case Array("index", n) => a.copy(index = Some(n.toInt))
        case Array("indices", ns) => a.copy(indices = ns.split(",").map(_.trim.toInt).toList)
        case Array("button", b) => a.copy(button = Some(b))
        case _ => throw new IllegalArgumentException("unknown answer field " + f)
      }
    }
  }

  /** The command a line stands for; None (after a message) for help, empty and wrong lines. */
  def command(line: String): Option[CosiCommand] = {
    val (w, rest) = line.trim.span(!_.isWhitespace)
    val arg = rest.trim
    words.find(_._1.takeWhile(_ != ' ') == w) match {
      case _ if w == "" => None
      case _ if w == "help" =>
        println(words.map { case (usage, text, _) => "  " + usage.padTo(20, ' ') + " " + text }.mkString("Commands:\n", "\n", ""))
        None
      case None => println("Unknown command " + w + "; type help"); None
      case Some((usage, _, mk)) =>
        if (usage.contains(' ') == arg.isEmpty) { println("Usage: " + usage); None }
        else try Some(mk(arg)) catch { case NonFatal(e) => println("Usage: " + usage + " (" + e.getMessage + ")"); None }
    }
  }

  private def buttons(ev: Event): List[String] = ev match {
    case e: ChoiceDialogEvent => e.buttons
    case e: OneChoiceDialogEvent => e.buttons
    case e: MoreChoicesEvent => e.buttons
    case _: ReadConfirmEvent => List("Yes", "No", "Cancel")
    case _ => Nil
  }

  /** A typed answer: cancel, item numbers (from 1), a button name, or a text. */
  def console_answer(ev: Event, line: String): ScriptedAnswer = {
    val l = line.trim
    val nums = l.split("[\\s,]+").toList
    if (l.equalsIgnoreCase("cancel")) ScriptedAnswer(cancel = true)
    else if (l.nonEmpty && nums.forall(n => n.nonEmpty && n.forall(_.isDigit))) {
      val is = nums.map(_.toInt - 1)
      ScriptedAnswer(index = is.headOption, indices = is)
    } else buttons(ev).find(_.equalsIgnoreCase(l)) match {
      case Some(b) => ScriptedAnswer(button = Some(b))
      case None => ScriptedAnswer(text = Some(l))
    }
  }

  private def numbered(items: List[String]) = items.zipWithIndex.map { case (it, i) => "  " + (i + 1) + ") " + it }.mkString("\n")

  private def tree_lines(t: PTTree, path: String, indent: String): List[String] = {
    val node = t.asInstanceOf[Tree]
    val what = if (t.seqp) "open goal  " + pp(t) else node.rulename
    val com = node.comment.text
    (indent + "[" + path + "] " + what + (if (com == "") "" else "   -- " + com)) ::
      t.subtr.zipWithIndex.flatMap { case (s, i) => tree_lines(s, (if (path == ".") "" else path + ".") + i, indent + "  ") }
  }

  def show(ev: Event): Unit = println(ev match {
    case DisplayEvent(title, text) => "== " + title + " ==\n" + text.replaceAll("</?(HTML|PRE)>\n?", "").replaceAll("^\\s*\n|\\s+$", "")
    case WarnEvent(text) => "Error: " + text
    case StatusEvent(text) => "-- " + text
    case FocusTreeEvent(id, goal) => "-- tree " + id + ": goal " + goal
    case GoalEvent(text) => text
    case TreeEvent(title, tree) => (("== " + title + " (" + tree.ptnodecount + " nodes) ==") :: tree_lines(tree, ".", "")).mkString("\n")
    case DevgraphEvent(name, graph) => "== Development graph of " + name + " ==\n" + graph
    case e: ReadConfirmEvent => e.text + "\n  [Yes / No / Cancel]"
    case e: OneChoiceDialogEvent => e.title + ": " + e.label + "\n" + numbered(e.items) + "\n  [number, name, " + e.buttons.mkString(" / ") + "]"
    case e: MoreChoicesEvent => e.title + "\n" + numbered(e.items) + "\n  [numbers, names separated by commas, " + e.buttons.mkString(" / ") + "]"
    case e: ChoiceDialogEvent => e.title + e.defaultInput.fold("")(" (default " + _ + ")") + "\n" + numbered(e.items.map(_._1)) + "\n  [number or text, " + e.buttons.mkString(" / ") + "]"
    case e: WriteHeuristicEvent => "Heuristics:\n" + numbered(e.heuristics) + "\n  [numbers or names separated by commas, cancel]"
    case e: GoalPopupMenuEvent => "Goals:\n" + numbered(e.seqlist.map(pp)) + "\n  [number, cancel]"
    case e: EditSequentWindowEvent => e.title + "\n  [a sequent, cancel]"
    case _ => ev.toString
  })
}

/** The console dialog: prints events, answers a waiting dialog and reads commands from the input lines. */
object ConsoleDialog extends JKIVDialogInterface {
  private var waiting: Option[Event] = None

  def jkiv_send_scala(ev: Event): Unit = {
    KIVSystem.show(ev)
    if (ScriptedDialog.scriptable(ev)) waiting = Some(ev)
  }

  def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T = {
    val ev = waiting.getOrElse(fail)
    waiting = None
    var reply: Option[WaitableCommand] = None
    while (reply.isEmpty) KIVSystem.next_line() match {
      case None => reply = Some(ScriptedDialog.cancel(ev))
      case Some(l) => ScriptedDialog.reply(ev, KIVSystem.console_answer(ev, l)) match {
        case Right(c) => reply = Some(c)
        case Left(err) => println(err + "; answer again")
      }
    }
    reply.get match {
      case c: T => c
      case _ => fail
    }
  }

  def jkiv_read_command(): CosiCommand = {
    var cmd: Option[CosiCommand] = None
    while (cmd.isEmpty) cmd = KIVSystem.next_line() match {
      case None => Some(ExitCommand)
      case Some(l) => KIVSystem.command(l)
    }
    cmd.get
  }
}
