/*
 * Saves and loads a lemma's proof script in the proofscripts subfolder of a unit folder. Each file
 * action runs inside til_ok, so an IOException or KIVError becomes a question to the user: yes
 * runs the action again, no fails.
 */
package kiv.gui

import kiv.fileio.Directory
import kiv.parser.Parse
import kiv.rule.Rulearg
import kiv.signature.Currentsig
import kivbasic.util.Basicfuns.fail
import kivbasic.util.KIVError

import java.io.{FileNotFoundException, IOException}

/** Proof scripts live in `<unit folder>/proofscripts/<lemma>`. On an error the user may retry. */
object file {
  /**
   * body is by-name, so each retry evaluates it anew, for example reading the file again after the
   * user fixed it.
   */
  private def til_ok[A](what: String)(body: => A): A = try body catch {
    case e: IOException => retry(what + ": " + e.getMessage, til_ok(what)(body))
    case e: KIVError => retry(what + ":\n" + e.errorstringlist.mkString("\n"), til_ok(what)(body))
  }
  private def retry[A](msg: String, again: => A): A = if (BasicIO.print_confirm(msg + "\nTry again?")) again else fail

  def save_proofscript_til_ok(scr: List[(String, Rulearg)], text: String, lemma: String, dir: Directory): Unit = {
    val d = dir.sub("proofscripts")
    til_ok("Cannot write " + d.file(lemma)) { d.write(lemma, text) }
    DialogFct.write_status("Proof script of " + lemma + " (" + scr.length + " steps) written to " + d.file(lemma))
  }

  def load_proofscript_til_ok(lemma: String, dir: Directory, cs: Currentsig): List[(String, Rulearg)] = {
    val d = dir.sub("proofscripts")
    til_ok("Cannot load the proof script " + d.file(lemma)) {
      // A missing file is raised as FileNotFoundException, an IOException, so it reaches the same
      // retry question.
      Parse.parse_proofscript(d.read(lemma).getOrElse(throw new FileNotFoundException("no such file; extract it with printscripts")), cs)
    }
  }
}
