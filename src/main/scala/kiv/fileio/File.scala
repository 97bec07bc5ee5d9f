/*
 * Keeps a mutable working directory, fixes the file names used in a unit folder, and wraps a
 * folder path with UTF-8 read and write helpers. It also loads a unit's user theorems from its
 * sequents file. LoadFct reads the file through Directory.read and parses it with the lemma-base
 * entry format into Theorems. It rejects any name repeated within the file or already taken by an
 * axiom, obligation, theorem or existing lemma; on such an error it asks the user and reads the
 * file again.
 */
package kiv.fileio

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import kiv.gui.BasicIO
import kiv.kivstate.Options
import kiv.lemmabase.{FileIOFuns, Lemmabase}
import kiv.parser.Parse
import kiv.project.{Devgraph, Unitname}
import kiv.signature.Currentsig
import kiv.spec.Theorem
import kivbasic.util.{KIVError, Typeerror}
import kivbasic.util.Primitive.get_duplicates

object file {
  /**
   * Starts as "." and changes only through cd.
   */
  private var dir: String = "."
  /** A leading ? stands for the projects root (property kiv.projects, default "projects"). Never throws. */
  def cd(path: String): Unit = {
    // Example: with kiv.projects unset, cd("?/demo") sets dir to "projects/demo"; any other path
    // is stored as given, relative or absolute.
    dir = if (path.startsWith("?")) System.getProperty("kiv.projects", "projects") + path.substring(1) else path
  }
  def cwd: String = dir
}

object GlobalFileDirNames {
  val empty_name: String = ""
  val lemmas_name: String = "lemmas"
  val sequents_name: String = "sequents"
}

case class Directory(dirname: String) {
  def file(name: String): File = new File(dirname, name)
  /**
   * Nests by path: Directory("u").sub("proofscripts") names u/proofscripts under the platform's
   * separator.
   */
  def sub(name: String): Directory = Directory(file(name).getPath)
  def exists: Boolean = new File(dirname).isDirectory
  def mkdirs: Directory = { new File(dirname).mkdirs(); this }
  /**
   * None when the name is missing or is not a regular file; errors from Files.readAllBytes
   * propagate as IOException.
   */
  def read(name: String): Option[String] = if (file(name).isFile) Some(new String(Files.readAllBytes(file(name).toPath), UTF_8)) else None
  /**
   * Creates the folder chain first, so a first write into a new unit or proofscripts folder
   * succeeds; an existing file is overwritten.
   */
  def write(name: String, text: String): Unit = { mkdirs; Files.write(file(name).toPath, text.getBytes(UTF_8)) }
}

object LoadFct {
  /** The user theorems of the unit's `sequents` file (lemma-base format); on an error the user may correct the file and retry. */
  def load_theorems_from_sequents_til_ok(optbase: Option[Lemmabase], csig: Currentsig, uname: Unitname, dir: Directory, options: Options,
                                         dvg: Devgraph, axnames: List[String], vcthmnames: List[String], thmnames: List[String]): List[Theorem] =
    dir.read(GlobalFileDirNames.sequents_name) match {
      // A unit without a sequents file contributes no theorems.
      case None => Nil
      case Some(text) => try {
        val thms = FileIOFuns.read_entries(text).map(e => Theorem(e.name, Parse.parse_seq(e.seqtext, csig, Nil), Nil, e.comment))
        val names = thms.map(_.theoremname)
        // Names already claimed: axioms, verification-condition theorems, other theorems and, when
        // a base is given, its lemma names.
        val taken = axnames ::: vcthmnames ::: thmnames ::: optbase.map(_.thelemmas.map(_.lemmaname)).getOrElse(Nil)
        // Clashes are names repeated within the file plus names already taken; distinct below
        // lists each only once.
        val clashes = get_duplicates(names) ::: names.filter(taken.contains)
        if (clashes.nonEmpty) throw Typeerror("Names in the sequents file of " + uname.name + " are already used: " + clashes.distinct.mkString(", "))
        thms
      } catch {
        case e: KIVError =>
          BasicIO.print_confirm_fail(e.errorstringlist.mkString("\n") + "\nCorrect the file " + dir.file(GlobalFileDirNames.sequents_name) + " and load it again?")
          // If the dialog returns, the file is read again from disk, so the user's edits are
          // picked up; the loop ends only with a clean load or an exception from the dialog.
          load_theorems_from_sequents_til_ok(optbase, csig, uname, dir, options, dvg, axnames, vcthmnames, thmnames)
      }
    }
}
