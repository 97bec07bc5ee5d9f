/*
 * Tests proof scripts and scripted dialog answers. The first four tests run a separate JVM through
 * Console, three of them after a shared prefix that proves and saves hd_two. The last two call
 * ScriptedDialog directly with a stub interface and check how each kind of answer becomes a reply
 * command or an error text.
 */
package kiv

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import java.nio.file.Files
import kiv.communication._
import kiv.gui.{JKIVDialogInterface, ScriptedAnswer, ScriptedDialog}
import kivbasic.util.Failure
import scala.reflect.ClassTag

class ScriptTest {
  private val proof = List("unit list", "begin hd_two", "rule insert lemma hd_cons with l := cons(b, l)", "rule axiom", "save")

  /**
   * The typed 1 picks the "All proofs" entry of the choice dialog, and the script file must start
   * and end with the two proof steps in order.
   */
  @Test def printscripts_writes_the_chosen_proofs_script(): Unit = {
    val root = Console.copy_projects()
    val out = Console.session(root, (proof ++ List("printscripts", "1")): _*)._1
    assertTrue(out.contains("1) ### All proofs ###"), out)
    assertTrue(out.contains("-- Extracting proofscript for hd_two"), out)
    val script = Files.readString(Console.unit_dir(root, "list").resolve("proofscripts/hd_two"))
    assertTrue(script.startsWith("(list\n\n(mkpair \"   insert lemma\"\n"), script)
    assertTrue(script.endsWith("(mkpair \"   axiom\"\n   (mkemptyarg)))"), script)
  }

  /**
   * Each tree is cut out after its header line, keeping the lines that start with [ or a space;
   * the tree before printing and the tree rebuilt by runscript must match.
   */
  @Test def printed_script_replayed_by_runscript_rebuilds_the_proof(): Unit = {
    val out = Console.run((proof ++ List("tree", "printscripts", "1", "begin hd_two", "runscript", "tree")): _*)
    val trees = out.split("== Proof of hd_two ").toList.tail.map(_.linesIterator.drop(1).takeWhile(l => l.startsWith("[") || l.startsWith(" ")).mkString("\n"))
    assertEquals(2, trees.size, out)
    assertEquals(trees(0), trees(1))
    assertTrue(trees(1).contains("[.] insert lemma\n  [0] axiom"), out)
    assertTrue(out.contains("-- Proof script: 2 of 2 steps applied"), out)
  }

  /**
   * answers hands dialog replies to the named command in place of typed lines. Indices count from
   * 0, so index=1 selects goal 2, where the typed answer is 2.
   */
  @Test def answers_are_given_to_the_dialogs_of_a_command(): Unit = {
    val root = Console.copy_projects()
    val out = Console.session(root, (proof ++ List("answers indices=0 : printscripts", "begin hd_two",
      "rule cut formula sorted(nil)", "answers index=1 : goals")): _*)._1
    assertTrue(out.contains("-- Extracting proofscript for hd_two"), out)
    assertTrue(out.contains("Goal 2 (2 open) of the proof of hd_two:"), out)
  }

  /**
   * The bar separates two answers for one command; goals opens one dialog, so one answer is left
   * over and the step is undone. With two goals the valid indices are 0 and 1.
   */
  @Test def unfitting_answers_are_reported(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "rule cut formula sorted(nil)", "answers index=1 | index=0 : goals",
      "answers button=Nope : goals", "answers index=9 : goals")
    assertTrue(out.contains("1 of 2 answers were not used; the step is undone."), out)
    assertTrue(out.contains("Answer 1 does not fit the dialog \"Switch Goal\": unknown button 'Nope', expected one of"), out)
    assertTrue(out.contains("Answer 1 does not fit the dialog \"Switch Goal\": index 9 out of range 0..1"), out)
  }

  /**
   * Stub interface: sending does nothing, and waiting or reading returns null.
   */
  private object inner extends JKIVDialogInterface {
    def jkiv_send_scala(ev: Event): Unit = ()
    def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T = null
    def jkiv_read_command() = null
  }

  /**
   * The queued answer is a button reply, so waiting for a one-choice command throws Failure and
   * records which reply type did not match.
   */
  @Test def a_reply_of_the_wrong_dialog_type_fails(): Unit = {
    val d = new ScriptedDialog(inner, List(ScriptedAnswer(button = Some("yes"))))
    d.jkiv_send_scala(ReadConfirmEvent("Really?"))
    assertThrows(Failure.getClass, () => d.jkiv_wait_for_command[OnechoiceDialogCommand]())
    assertEquals(Some("Answer 1: KIV waited for OnechoiceDialogCommand, not for ConfirmYesCommand"), d.failure)
  }

  /**
   * A text answer picks the item it names, so B selects "B: second", answered with OK. For
   * more-choices dialogs the text item is appended after the indices and an index out of range is
   * an error. A confirm answer needs a button, matched here ignoring case. Heuristic indices out
   * of range are dropped.
   */
  @Test def reply_checks_each_kind_of_dialog(): Unit = {
    val one = OneChoiceDialogEvent("Pick", "", List("A: first", "B: second"), List("Cancel", "OK"))
    assertEquals(Right(OnechoiceDialogCommand(Some((("B: second", 1), "OK")))), ScriptedDialog.reply(one, ScriptedAnswer(text = Some("B"))))
    assertEquals(Left("no item named 'C'"), ScriptedDialog.reply(one, ScriptedAnswer(text = Some("C"))))
    assertEquals(Right(OnechoiceDialogCommand(None)), ScriptedDialog.reply(one, ScriptedAnswer(cancel = true)))
    val more = MoreChoicesEvent("Many", List("A", "B", "C"), List("OK"))
    assertEquals(Right(MoreChoicesDialogCommand(Some((List(("A", 0), ("C", 2), ("B", 1)), "OK")))),
      ScriptedDialog.reply(more, ScriptedAnswer(indices = List(0, 2), text = Some("B"))))
    assertEquals(Left("index 3 out of range 0..2"), ScriptedDialog.reply(more, ScriptedAnswer(indices = List(3))))
    assertEquals(Left("answer with button Yes, No or Cancel"), ScriptedDialog.reply(ReadConfirmEvent("?"), ScriptedAnswer()))
    assertEquals(Right(ConfirmNoCommand()), ScriptedDialog.reply(ReadConfirmEvent("?"), ScriptedAnswer(button = Some("NO"))))
    val heus = WriteHeuristicEvent(List("simplifier", "proofscript"))
    assertEquals(Right(WriteHeuristicResult(List("proofscript"))), ScriptedDialog.reply(heus, ScriptedAnswer(indices = List(1, 5))))
    assertEquals(Left("unknown heuristic 'x'"), ScriptedDialog.reply(heus, ScriptedAnswer(text = Some("x"))))
  }
}
