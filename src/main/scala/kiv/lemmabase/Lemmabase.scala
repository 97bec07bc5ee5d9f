/*
 * Models a unit's lemma base and its text file format. Lemmabase holds the unit's lemmas with kind
 * and proof status, the unit folder, the signature once set, and the entries read from the
 * existing lemmas file. save_lemmas merges status from those entries and writes the file;
 * save_lemma_proof writes a proof script and updates the lemma's status. FileIOFuns parses the
 * file into Lemmaentry values, and Speclemmabasefct gathers axioms and theorems from a spec's
 * hierarchy, including generic lemmas mapped into instantiated specs.
 */
package kiv.lemmabase

import scala.language.implicitConversions
import kiv.command.ProofScript
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.BasicIO
import kiv.module.GenerateConditions
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.proof.{Seq, Tree, TreeConstrs}
import kiv.prog.Anydeclaration
import kiv.project.Devgraph
import kiv.signature.Currentsig
import kiv.spec.{InstantiatedSpec5, Spec, Theorem}
import kivbasic.util.Basicfuns.fail
import kivbasic.util.KIVError

sealed abstract class Lemmatype(val kindname: String)
case object Axiomlemma extends Lemmatype("axiom")
case object Obligationlemma extends Lemmatype("obligation")
case object Userlemma extends Lemmatype("theorem")

/** provedp: the stored proof is closed; proofstoredp: a proof script is stored in proofscripts/<lemma>. */
case class Lemmainfo0(lemmaname: String, thelemma: Seq, lemmatype: Lemmatype, lemmacomment: String, derivedfrom: List[String],
                      provedp: Boolean, proofstoredp: Boolean) {
  def proofexistsp: Boolean = proofstoredp
  def strongvalidp: Boolean = provedp
  /**
   * An axiom reports axiom whatever its flags; otherwise proved wins over a stored partial proof.
   */
  def status: String = if (lemmatype == Axiomlemma) "axiom" else if (provedp) "proved" else if (proofstoredp) "partial proof" else "unproved"
}

class LemmainfoList(l: List[Lemmainfo0]) {
  /**
   * The first match wins for repeated names; an unknown name fails.
   */
  def get_lemma(name: String): Lemmainfo0 = l.find(_.lemmaname == name).getOrElse(fail)
  def lemmanames: List[String] = l.map(_.lemmaname)
}
object LemmainfoList { implicit def toLemmainfoList(l: List[Lemmainfo0]): LemmainfoList = new LemmainfoList(l) }
import LemmainfoList.toLemmainfoList

/** One entry of a lemma file: `@lemma NAME`, `@kind`, `@proved`, `@stored`, `@derivedfrom`, `@comment` lines, then the sequent text. */
case class Lemmaentry(name: String, kind: String, proved: Boolean, stored: Boolean, derivedfrom: List[String], comment: String, seqtext: String)

/** The lemma base of a unit, kept in the unit's folder (file `lemmas`, proofs in `proofscripts/`). oldentries: the file as found
  * when the base was created; lemmas with the same name and sequent keep their proof status on saving. */
case class Lemmabase(lemmadir: Directory, thelemmas: List[Lemmainfo0], optcsig: Option[Currentsig], oldentries: List[Lemmaentry],
                     speclemmabases: List[Speclemmabase] = Nil) {
  def theseqlemmas: List[Lemmainfo0] = thelemmas
  /**
   * Appends without checking for duplicate names.
   */
  def add_some_linfos_fast_nocheck(l: List[Lemmainfo0]): Lemmabase = copy(thelemmas = thelemmas ::: l)
  def save_lemmas(more: List[Lemmainfo0], csig: Currentsig): Lemmabase = {
    // Each lemma, old or new, looks up an old file entry with the same name.
    val kept = (thelemmas ::: more).map(li => oldentries.find(_.name == li.lemmaname) match {
      // The old sequent counts as the same only if it reparses, with the lemma's free variables,
      // to an equal sequent; a RuntimeException while parsing counts as different.
      case Some(e) if (try Parse.parse_seq(e.seqtext, csig, li.thelemma.free) == li.thelemma catch { case _: RuntimeException => false }) =>
        li.copy(provedp = e.proved, proofstoredp = e.stored)
      // A changed sequent keeps only the stored-script flag, so it becomes unproved.
      case Some(e) => li.copy(proofstoredp = e.stored)
      case None => li
    })
    // oldentries are cleared, so a later save does not merge from the outdated file again.
    val b = copy(thelemmas = kept, optcsig = Some(csig), oldentries = Nil)
    b.write
    b
  }
  /**
   * Comments are flattened to one line because read_entries treats every line as either a key or
   * sequent text.
   */
  def write: Unit = lemmadir.write(GlobalFileDirNames.lemmas_name, thelemmas.map(li =>
    "@lemma " + li.lemmaname + "\n@kind " + li.lemmatype.kindname + "\n@proved " + li.provedp + "\n@stored " + li.proofstoredp +
    "\n@derivedfrom " + li.derivedfrom.mkString(" ") + "\n@comment " + li.lemmacomment.replace('\n', ' ') + "\n" + xpp(li.thelemma) + "\n").mkString)
  /**
   * Set by save_lemmas or save_lemma_proof; fails before either has run.
   */
  private def csig: Currentsig = optcsig.getOrElse(BasicIO.print_error_anyfail("The lemma base is not installed"))
  def get_lemma_proof(name: String, opt: Option[Any]): (Tree, Lemmainfo0) = {
    val li = thelemmas.get_lemma(name)
    // Only a lemma whose script is stored can be replayed.
    if (!li.proofstoredp) BasicIO.print_error_fail("No proof of " + name + " is stored")
    (TreeConstrs.replay_proofscript(li.thelemma, kiv.gui.file.load_proofscript_til_ok(name, lemmadir, csig), this), li)
  }
  /** Stores the proof as its script and records whether it is closed. */
  def save_lemma_proof(name: String, tree: Tree, csig: Currentsig): Lemmabase = {
    val li = thelemmas.get_lemma(name)
    val scr = tree.extract_proofscript
    kiv.gui.file.save_proofscript_til_ok(scr, ProofScript.print_proofscript_readable(scr), name, lemmadir)
    // Matches the found lemma by reference, so only that entry changes even when names repeat;
    // proved means the tree has no open premises.
    val b = copy(thelemmas = thelemmas.map(l => if (l eq li) l.copy(provedp = tree.prems.isEmpty, proofstoredp = true) else l), optcsig = Some(csig))
    b.write
    b
  }
  def lemmas_text: String = thelemmas.map(li => li.lemmaname + " (" + li.lemmatype.kindname + ", " + li.status + "): " + xpp(li.thelemma)).mkString("\n")
}

object AddLemma {
  def create_new_theo_linfo(t: Theorem, k: Lemmatype): Lemmainfo0 = Lemmainfo0(t.theoremname, t.theoremseq, k, t.theoremcomment, Nil, false, false)
  def create_new_decl_linfo(d: Anydeclaration, k: Lemmatype): Lemmainfo0 =
    Lemmainfo0(d.declproc.procsym.name, GenerateConditions.generate_decl_axiom(d.pre, d.declprocdecl, Nil), k, "", Nil, false, false)
}

object FileIOFuns {
  def init_lemma_directory(d: Directory): Lemmabase =
    Lemmabase(d.mkdirs, Nil, None, d.read(GlobalFileDirNames.lemmas_name).map(read_entries).getOrElse(Nil))
  def read_entries(text: String): List[Lemmaentry] = text.split("(?m)^(?=@lemma )").toList.filter(_.startsWith("@lemma ")).map(block => {
    val (keys, rest) = block.split("\n").toList.partition(_.startsWith("@"))
    // A missing key reads as "", so a missing @proved or @stored means false; for example "@kind
    // theorem" yields theorem after dropping "@kind ".
    def key(k: String) = keys.find(_.startsWith("@" + k + " ")).map(_.drop(k.length + 2).trim).getOrElse("")
    // Derived-from names are split at single spaces, with empty pieces removed.
    Lemmaentry(key("lemma"), key("kind"), key("proved") == "true", key("stored") == "true", key("derivedfrom").split(" ").toList.filter(_ != ""),
               key("comment"), rest.mkString("\n"))
  })
}

case class Speclemmabase(specname: String, instname: String, speclemmas: List[(String, Seq)])
class SpeclemmabaseList(l: List[Speclemmabase]) {
  def get_speclemma_plus(spec: String, inst: String, name: String): Seq =
    // Fails when the spec and instance pair or the lemma name is not found.
    l.find(b => b.specname == spec && b.instname == inst).flatMap(_.speclemmas.find(_._1 == name)).getOrElse(fail)._2
}
object SpeclemmabaseList { implicit def toSpeclemmabaseList(l: List[Speclemmabase]): SpeclemmabaseList = new SpeclemmabaseList(l) }

object Speclemmabasefct {
  case class Specaxbase(specaxname: String, specaxinstaxs: List[Instaxbase])
  case class Instaxbase(instaxname: String, instaxaxioms: List[(String, Seq)])

  /** The specs a spec is built from (itself last), each once. */
  def spec_hierarchy(s: Spec): List[Spec] = {
    // An instantiated spec is built from its generic, parameter and actual specs, any other from
    // its speclist; recursion puts those before s, and distinctBy keeps each name's first
    // occurrence.
    val used = s match { case i: InstantiatedSpec5 => i.parameterizedspec :: i.parameterspeclist ::: i.actualspeclist; case _ => s.speclist }
    (used.flatMap(spec_hierarchy) :+ s).distinctBy(_.specname)
  }
  private def named(thms: List[Theorem]) = thms.map(t => (t.theoremname, t.theoremseq))

  /** Per named spec, the own axioms of each spec it is built from. */
  def namedspecaxioms(specnames: List[String], dvg: Devgraph): List[Specaxbase] =
    // Example: names A and B give two bases, each listing the own axioms of every spec in that
    // spec's hierarchy.
    specnames.map(n => Specaxbase(n, spec_hierarchy(dvg.get_spec(n)).map(s => Instaxbase(s.specname, named(s.axiomlist)))))

  /** Axioms and theorems of every spec a unit's spec is built from; an instantiated spec also gives its generic spec's
    * lemmas mapped into it, under the instance name. */
  def speclemmabases(spec: Spec): List[Speclemmabase] = spec_hierarchy(spec).flatMap(s => Speclemmabase(s.specname, "", named(s.axiomlist ::: s.theoremlist)) :: (s match {
    case i: InstantiatedSpec5 =>
      val g = i.parameterizedspec
      // The generic spec contributes all_axioms, not only its own axiomlist, plus its theorems.
      List(Speclemmabase(g.specname, i.specname, named(g.all_axioms ::: g.theoremlist).flatMap { case (n, sq) =>
        // A lemma whose mapping raises a KIVError is left out instead of failing the whole base;
        // one lemma may map to several sequents.
        try { sq.apply_mapping_proofobl(i.mapping, g.specvars, i.specvars).map((n, _)) } catch { case _: KIVError => Nil } }))
    case _ => Nil
  }))
}
