/*
 * Manages a project folder whose units are parsed on demand and cached. `get_unit` rereads the
 * unit's text on each call and reuses the cached parse only when the text is unchanged. When the
 * parser needs another unit's spec, it calls back into `get_spec`, so parsing recurses through
 * used units while `loading` tracks the chain. `install_unit` builds and saves the lemma base
 * under the unit's signature and records the name in memory. `update_jgraph` combines saved lemma
 * files, that in-memory set and each unit's uses into one text.
 */
package kiv.project

/* The project: its units are the folders <project>/specs/<unit> holding a file `specification`.
 *   Devgraph.open_project(dir): Devgraph        fails (after a message) if <dir>/specs is missing
 *   dvg.projectname, dvg.projectdir: Directory, dvg.unitnames: List[String] (sorted)
 *   dvg.unit_dir(name): Directory, dvg.get_unit(name): Devunit (parsed through UnitParser, re-parsed when the file changed)
 *   dvg.get_spec(name): Spec                     the unit's spec (a module unit: its module spec); Typeerror if unknown/cyclic
 *   dvg.devget_spec(name).specspec: Option[Spec]
 *   dvg.install_unit(name, options): (Devgraph, Unitdata)   parse, check, compute axioms/obligations/theorems, save the lemma base
 *   dvg.update_jgraph                            sets Devgraph.jgraph: one line per unit, "name: status -> used units"
 */

import java.io.File
import scala.collection.mutable
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.BasicIO
import kiv.kivstate.Options
import kiv.lemmabase.{Axiomlemma, FileIOFuns, Lemmabase, Speclemmabasefct}
import kiv.module.{AnyModule, GenerateConditions}
import kiv.parser.{PreAnyModule, PreSpec, PreStateModule, UnitParser}
import kiv.signature.{Currentsig, GlobalSig}
import kiv.spec.Spec
import kivbasic.util.Typeerror
import kivbasic.util.Primitive.get_duplicates

case class Unitname(name: String)

case class Devunit(unitname: String, unittext: String, parsed: Either[(PreSpec, Spec), PreAnyModule]) {
  def module: Option[AnyModule] = parsed.toOption.map(_.module)
  def spec: Spec = parsed.fold(_._2, _.module.modulespec)
  def specspec: Option[Spec] = Some(spec)
  def prespec: PreSpec = parsed.fold(_._1, { case m: PreStateModule => m.preenrspec })
}

case class Unitdata(unitdir: Directory, unitbase: Lemmabase, unitcursig: Currentsig, unitspec: Spec,
                    unitprespec: PreSpec, unittext: String, unitmodule: Option[AnyModule], unitusedspecs: List[Spec])

class Devgraph(val projectdir: Directory) {
  /**
   * Making the path absolute and normalizing it lets paths such as "proj/." still yield the folder
   * name, here "proj".
   */
  val projectname: String = new File(projectdir.dirname).getAbsoluteFile.toPath.normalize.getFileName.toString
  private val specsdir = projectdir.sub("specs")
  private val units = mutable.Map[String, Devunit]()
  private val installed = mutable.Set[String]()
  /**
   * The names whose parse is in progress, most recent first.
   */
  private var loading: List[String] = Nil

  def unitnames: List[String] =
    // `File.list` gives null when the folder is missing or unreadable, which here becomes an empty
    // list; only entries with a regular `specification` file count as units.
    Option(new File(specsdir.dirname).list()).toList.flatten.filter(n => unit_dir(n).file("specification").isFile).sorted
  def unit_dir(name: String): Directory = specsdir.sub(name)
  private def unit_text(name: String): String = unit_dir(name).read("specification").getOrElse(throw Typeerror("Unknown unit " + name))

  def get_unit(name: String): Devunit = {
    val text = unit_text(name)
    // Text equality decides reuse, so editing a unit's file forces a new parse on the next call.
    units.get(name).filter(_.unittext == text).getOrElse {
      // A unit requested again while its own parse is still running means the uses form a cycle,
      // e.g. A uses B, and B uses A.
      if (loading.contains(name)) throw Typeerror("Cyclic use of unit " + name)
      loading ::= name
      try {
        val u = Devunit(name, text, UnitParser.parse_unit(text, name, get_spec))
        units(name) = u
        u
      } finally loading = loading.filterNot(_ == name)
    }
  }
  def get_spec(name: String): Spec = get_unit(name).spec
  def devget_spec(name: String): Devunit = get_unit(name)

  def install_unit(name: String, options: Options): (Devgraph, Unitdata) = {
    val u = get_unit(name)
    val (spec, dir) = (u.spec, unit_dir(name))
    val csig = spec.specsignature.toCurrentsig
    // Condition and lemma generation runs with the unit's own signature current.
    val base = GlobalSig.withCurrentSig(spec.specsignature) {
      u.module match {
        case Some(m) => GenerateConditions.gen_and_save_enrich_or_normal_conditions(m, this, dir, csig)._1
        case None =>
          val (axs, vcs, thms) = GenerateConditions.add_sequents_theorems(None, csig, Unitname(name), dir, options, this,
                                                                         GenerateConditions.unit_lemmainfos_spec(spec, this))
          val all = axs ::: vcs ::: thms
          val dups = get_duplicates(all.map(_.lemmaname))
          // Axioms, proof obligations and theorems share one name space, so a name used twice
          // anywhere stops the save.
          if (dups.nonEmpty) BasicIO.print_error_fail("The lemma base of " + name + " would have duplicate names: " + dups.mkString(", "))
          FileIOFuns.init_lemma_directory(dir).add_some_linfos_fast_nocheck(all).save_lemmas(Nil, csig)
      }
    }
    // The base's spec lemma bases are replaced from the spec, and the used specs are the spec
    // hierarchy without its last element.
    val data = Unitdata(dir, base.copy(speclemmabases = Speclemmabasefct.speclemmabases(spec)), csig, spec, u.prespec, u.unittext, u.module,
                        Speclemmabasefct.spec_hierarchy(spec).init)
    // The installed set is kept only in memory; `status` uses it to tell installed units from
    // units with only a saved lemma base.
    installed += name
    (this, data)
  }

  private def status(name: String): String =
    // Without a lemma file the unit counts as not installed; otherwise axioms are left out of the
    // count, e.g. five entries with two axioms and two of the other three proved gives "2/3
    // proved".
    unit_dir(name).read(GlobalFileDirNames.lemmas_name).map(FileIOFuns.read_entries(_).filter(_.kind != Axiomlemma.kindname).map(_.proved)) match {
      case None => "not installed"
      case Some(l) => (if (installed.contains(name)) "installed, " else "lemma base saved, ") + l.count(p => p) + "/" + l.length + " proved"
    }
  def update_jgraph: Unit = {
    val names = unitnames
    Devgraph.jgraph = names.map(n => {
      // If reading the uses throws, the unit is shown with no uses, and uses that are not units of
      // this project are dropped.
      val uses = (try UnitParser.unit_uses(unit_text(n)) catch { case _: RuntimeException => Nil }).filter(names.contains)
      n + ": " + status(n) + (if (uses.isEmpty) "" else " -> " + uses.mkString(", "))
    }).mkString("\n")
  }
}

object Devgraph {
  var jgraph: String = ""
  def open_project(dir: String): Devgraph = {
    val d = Directory(dir)
    if (!d.sub("specs").exists) BasicIO.print_error_anyfail("No project in " + dir + " (no folder specs)")
    new Devgraph(d)
  }
}
