/*
 * Represents specifications as a tree: each node keeps its own parts and points to the specs it
 * uses. The abstract base class supplies empty defaults and builds every combined view (signature,
 * declarations, axioms, generation clauses, noetherian predicates) by walking speclist
 * recursively. Combined lists are merged with detunion, so the used specs' entries come first in
 * speclist order and own entries follow unless already present. Only the signature is memoised per
 * spec; the other views are recomputed on each call. EnrGenspecConstrs builds specs from raw
 * parts, TheoremList drops duplicate theorems and Gen compares generation clauses.
 */
package kiv.spec

/* Construction (for the unit parser): EnrGenspecConstrs.mk_signature / mk_enrichedspec / mk_dataasmspec /
 * mk_instantiatedspec, or the case classes below. Each spec holds only its own parts; signature, axioms,
 * declarations and generation clauses of the used specs are collected through `speclist`.
 * The spec of a unit has `specname` = the unit name. A data ASM needs an InitializationOperation.
 */

import kiv.expr._
import kiv.prog.{Anydeclaration, Proc}
import kiv.proof.Seq
import kiv.signature.Signature
import kiv.lemmabase.{AddLemma, Axiomlemma, Lemmainfo0}
import kiv.dataasm._
import kiv.parser.Machine1
import kiv.util.KivType
import kivbasic.util.Primitive.{detunion, subsetp_eq, set_equal_eq}

/**
 * Every sort, operation, variable and procedure is paired with a comment string; toSignature drops
 * the strings and puts constants, then functions, then predicates into the single operation list.
 */
case class Csignature(sortcommentlist: List[(TyCo, String)], constcommentlist: List[(Op, String)], fctcommentlist: List[(Op, String)],
                      prdcommentlist: List[(Op, String)], varcommentlist: List[(Xov, String)], proccommentlist: List[(Proc, String)]) {
  def toSignature: Signature = Signature(sortcommentlist.map(_._1), (constcommentlist ::: fctcommentlist ::: prdcommentlist).map(_._1),
                                         varcommentlist.map(_._1), proccommentlist.map(_._1))
}
object Csignature {
  val empty = Csignature(Nil, Nil, Nil, Nil, Nil, Nil)
  /**
   * The constant test comes first, so an op with constp set lands among the constants whatever
   * prdp says, and all comments start empty. Example: ops c (constant), f and p (predicate) give
   * constcommentlist [(c, "")], fctcommentlist [(f, "")] and prdcommentlist [(p, "")].
   */
  def of(sorts: List[TyCo], ops: List[Op], vars: List[Xov], procs: List[Proc]): Csignature = {
    def nc[A](l: List[A]) = l.map((_, ""))
    Csignature(nc(sorts), nc(ops.filter(_.constp)), nc(ops.filter(op => !op.constp && !op.prdp)), nc(ops.filter(op => !op.constp && op.prdp)), nc(vars), nc(procs))
  }
}

/**
 * Subclasses override only the members they own and every other part stays empty, so a spec
 * without own axioms still reports the used specs' axioms through all_axioms.
 */
abstract class Spec extends KivType {
  def specname: String
  def speclist: List[Spec] = Nil
  def csignature: Csignature = Csignature.empty
  def axiomlist: List[Theorem] = Nil
  def cgenlist: List[Gen] = Nil
  def decllist: List[Anydeclaration] = Nil
  def theoremlist: List[Theorem] = Nil
  def noethpredlist: List[Op] = Nil
  def obligations: List[Theorem] = Nil
  def gentheoremlist: List[Theorem] = Nil
  def genaxiomlist: List[Theorem] = Nil
  def derivedtheoremlist: List[DerivedTheorem] = Nil
  def specparamsorts: List[TyCo] = Nil
  def specparamconsts: List[Op] = Nil
  def specparamfcts: List[Op] = Nil
  def specparamprds: List[Op] = Nil
  def specparamaxioms: List[Seq] = Nil
  def enrichedspecp: Boolean = false
  def dataasmspecp: Boolean = false
  /**
   * Lazy, so each spec's signature is built once and reused when a parent asks for it; the own
   * signature is appended last, which keeps the list given to union_sigs non-empty.
   */
  lazy val specsignature: Signature = EnrGenspecConstrs.union_sigs(speclist.map(_.specsignature) :+ csignature.toSignature)
  def specvars: List[Xov] = specsignature.varlist
  def specops: List[Op] = specsignature.oplist
  def top_decls: List[Anydeclaration] = decllist
  /**
   * The used specs' lists are concatenated unchanged and own entries not already there are
   * appended: with used lists [d1] and [d2] and own [d2, d3] the result is [d1, d2, d3].
   */
  def specdecls: List[Anydeclaration] = detunion(speclist.flatMap(_.specdecls), decllist)
  def all_axioms: List[Theorem] = detunion(speclist.flatMap(_.all_axioms), axiomlist)
  def specaxioms: List[Seq] = all_axioms.map(_.theoremseq)
  def all_gens: List[Gen] = detunion(speclist.flatMap(_.all_gens), cgenlist)
  def all_noethpreds: List[Op] = detunion(speclist.flatMap(_.all_noethpreds), noethpredlist)
  /** With usedp the axioms of the used specs are included; declarations give their axioms too. */
  def get_all_axiom_linfos_spec(usedp: Boolean): List[Lemmainfo0] =
    (if (usedp) all_axioms else axiomlist).map(AddLemma.create_new_theo_linfo(_, Axiomlemma)) :::
      decllist.map(AddLemma.create_new_decl_linfo(_, Axiomlemma))
  override def toString: String = specname
  /**
   * Lets a spec stand on the left of a string concatenation: a spec named list plus "-x" yields
   * "list-x".
   */
  def +(s: String): String = specname + s
}

/**
 * Has no used specs, so every combined view equals its own parts.
 */
case class BasicSpec3(specname: String, override val csignature: Csignature, override val cgenlist: List[Gen], override val axiomlist: List[Theorem],
                      override val decllist: List[Anydeclaration], override val theoremlist: List[Theorem], override val noethpredlist: List[Op] = Nil) extends Spec
case class EnrichedSpec4(specname: String, override val speclist: List[Spec], override val csignature: Csignature, override val cgenlist: List[Gen],
                         override val axiomlist: List[Theorem], override val decllist: List[Anydeclaration], override val theoremlist: List[Theorem],
                         override val noethpredlist: List[Op] = Nil) extends Spec {
  override def enrichedspecp = true
}
/**
 * The parameter spec is held apart from speclist, so its signature and axioms enter the combined
 * views only if it is listed there too; the specparam members read its full signature and split
 * its ops the same way as Csignature.of.
 */
case class GenSpec4(specname: String, parameterspec: Spec, override val speclist: List[Spec], override val csignature: Csignature, override val cgenlist: List[Gen],
                    override val axiomlist: List[Theorem], override val decllist: List[Anydeclaration], override val theoremlist: List[Theorem],
                    override val noethpredlist: List[Op] = Nil) extends Spec {
  private def pops = parameterspec.specops
  override def specparamsorts = parameterspec.specsignature.sortlist
  override def specparamconsts = pops.filter(_.constp)
  override def specparamfcts = pops.filter(op => !op.constp && !op.prdp)
  override def specparamprds = pops.filter(op => !op.constp && op.prdp)
  override def specparamaxioms = parameterspec.specaxioms
}
/**
 * Only actualspeclist feeds the combined views; the parameter specs, the generic spec and the
 * mapping are kept as data and add no own parts.
 */
case class InstantiatedSpec5(specname: String, parameterspeclist: List[Spec], parameterizedspec: Spec, actualspeclist: List[Spec], mapping: Mapping) extends Spec {
  override def speclist = actualspeclist
}
/**
 * This and the following classes up to GendataSpec5 carry only a name and used specs, so all their
 * parts come from speclist.
 */
case class ComplexSpec4(specname: String, override val speclist: List[Spec]) extends Spec
case class ActualizedSpec5(specname: String, override val speclist: List[Spec]) extends Spec
case class RenamedSpec5(specname: String, override val speclist: List[Spec]) extends Spec
case class ASMSpec4(specname: String, override val speclist: List[Spec]) extends Spec
case class RuleSpec5(specname: String, override val speclist: List[Spec]) extends Spec
case class BasicdataSpec4(specname: String, override val speclist: List[Spec]) extends Spec
case class GendataSpec5(specname: String, override val speclist: List[Spec]) extends Spec
case class ReducedDataASMSpec(specname: String, reduceddataasm: Spec) extends Spec { override def speclist = List(reduceddataasm) }
case class DataASMRenamingSpec(specname: String, renamedASM: Spec) extends Spec { override def speclist = List(renamedASM) }
/**
 * Both the export and the import spec are used specs, merged in that order; the obligations are
 * the only own part.
 */
case class DataASMRefinementSpec7(specname: String, exportspec: Spec, importspec: Spec, override val obligations: List[Theorem]) extends Spec {
  override def speclist = List(exportspec, importspec)
}
case class DataASMReductionSpec6(specname: String, basespec: Spec, override val obligations: List[Theorem]) extends Spec { override def speclist = List(basespec) }
/**
 * theoremsfromobligations is kept as data and does not enter theoremlist or any combined view.
 */
case class AutomatonSpec9(specname: String, override val speclist: List[Spec], override val obligations: List[Theorem], theoremsfromobligations: List[Theorem]) extends Spec
case class AutomatonProofs2(specname: String, basespec: Spec, override val theoremlist: List[Theorem]) extends Spec { override def speclist = List(basespec) }
case class AutomatonRefinement2(specname: String, override val speclist: List[Spec], override val obligations: List[Theorem], theoremsfromobligations: List[Theorem]) extends Spec

/**
 * Operation declarations serve as this spec's declarations, so specdecls and the axiom lemma infos
 * include them. Submachines are looked for only among the used specs, and the recursive list keeps
 * each machine once by equality.
 */
abstract class OOSpec extends Spec {
  def name: Symbol
  def opdecls: List[Opdeclaration0]
  override def decllist: List[Opdeclaration0] = opdecls
  def state: List[Xov]
  def dataasmtype: DataASMType
  def threadid: Option[Xov] = None
  def crash: CrashSpecification = CrashSpecification(None)
  def localstate: List[Xov] = Nil
  def ghoststate: List[Xov] = Nil
  def options: List[DataASMOption] = Nil
  def availablesubmachines_direct: List[Machine1] = speclist.flatMap(Machine1.spec2machine)
  def availableSubmachinesRecursively: List[Machine1] = availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively).distinct
  def usedsubmachines: List[Symbol] = availablesubmachines_direct.map(_.name)
}
/**
 * The machine is built lazily from the finished spec and shared by globalFullState and invariants.
 */
case class DataASMSpec8(specname: String, override val speclist: List[Spec], override val csignature: Csignature, name: Symbol, state: List[Xov],
                        opdecls: List[Opdeclaration0], dataasmtype: DataASMType, override val axiomlist: List[Theorem],
                        override val theoremlist: List[Theorem]) extends OOSpec {
  override def dataasmspecp = true
  lazy val machine: Machine1 = Machine1.machineOf(this)
  def globalFullState: List[Xov] = machine.globalFullState
  def invariants: List[Expr] = machine.invariants
}

case class Theorem(theoremname: String, theoremseq: Seq, theoremlabels: List[String], theoremcomment: String) {
  /**
   * True only when the succedent holds exactly one formula and it is a WPFma; isRGContract decides
   * the same way for a single RGFma.
   */
  def isDLContract: Boolean = theoremseq.suc match { case List(_: WPFma) => true; case _ => false }
  def isRGContract: Boolean = theoremseq.suc match { case List(_: RGFma) => true; case _ => false }
}
case class DerivedTheorem(theorem: Theorem, derivedfrom: List[String])

class TheoremList(thms: List[Theorem]) {
  /** Drops theorems equal modulo renaming to an earlier one; a taken name gets a -2, -3, ... suffix. */
  def make_unique_theorems(avoid: List[String]): List[Theorem] = thms.foldLeft(List[Theorem]())((acc, t) =>
    if (acc.exists(_.theoremseq.equal_mod_renaming(t.theoremseq))) acc
    else {
      // Names in avoid and those already given to kept theorems are blocked. Example: for a
      // theorem named lem, with lem in avoid and lem-2 already kept, lem and lem-2 are skipped and
      // lem-3 is used; get always finds a name because the candidates are endless and taken is
      // finite.
      val taken = avoid ::: acc.map(_.theoremname)
      val name = (t.theoremname #:: LazyList.from(2).map(t.theoremname + "-" + _)).find(!taken.contains(_)).get
      acc :+ t.copy(theoremname = name)
    })
}
object TheoremList { def toTheoremList(l: List[Theorem]): TheoremList = new TheoremList(l) }

/**
 * A generation clause holds the generated sorts, the constructor constants and functions, and
 * whether it is free. is_weaker_gen compares by reference identity, so an equal but distinct Op
 * object counts as missing.
 */
case class Gen(gensortlist: List[Type], genconstlist: List[NumOp], genfctlist: List[Op], freep: Boolean) {
  /** g implies this clause: same sorts, g's constructors among ours, and g free if this is. */
  def is_weaker_gen(g: Gen): Boolean = set_equal_eq(gensortlist, g.gensortlist) && subsetp_eq(g.genconstlist, genconstlist) &&
    subsetp_eq(g.genfctlist, genfctlist) && (g.freep || !freep)
}

object EnrGenspecConstrs {
  /**
   * reduce needs at least one signature; both callers here append one, so their lists are never
   * empty.
   */
  def union_sigs(sigs: List[Signature]): Signature = sigs.reduce(_ ++ _)
  def mk_signature(specs: List[Spec], sorts: List[TyCo], ops: List[Op], vars: List[Xov], procs: List[Proc]): Signature =
    union_sigs(specs.map(_.specsignature) :+ Signature(sorts, ops, vars, procs))
  /**
   * Picks BasicSpec3 when no used specs are given and EnrichedSpec4 otherwise; generation clauses
   * start empty in both.
   */
  def mk_enrichedspec(name: String, specs: List[Spec], sorts: List[TyCo], ops: List[Op], vars: List[Xov], procs: List[Proc],
                      axioms: List[Theorem], decls: List[Anydeclaration], theorems: List[Theorem]): Spec = {
    val csig = Csignature.of(sorts, ops, vars, procs)
    if (specs.isEmpty) BasicSpec3(name, csig, Nil, axioms, decls, theorems) else EnrichedSpec4(name, specs, csig, Nil, axioms, decls, theorems)
  }
  def mk_dataasmspec(name: String, specs: List[Spec], sorts: List[TyCo], ops: List[Op], vars: List[Xov], procs: List[Proc], state: List[Xov],
                     invariants: List[NamedExpr], decls: List[Opdeclaration0], theorems: List[Theorem]): DataASMSpec8 =
    // State variables come before the other variables, and vars already among them are dropped.
    // The machine name is the spec name as a Symbol, axioms start empty and the invariants go into
    // the DataASMType.
    DataASMSpec8(name, specs, Csignature.of(sorts, ops, detunion(state, vars), procs), Symbol(name), state, decls, DataASMType(invariants, Nil), Nil, theorems)
  def mk_instantiatedspec(name: String, params: List[Spec], generic: Spec, actuals: List[Spec], mapping: Mapping): InstantiatedSpec5 =
    InstantiatedSpec5(name, params, generic, actuals, mapping)
  def mk_unionspec(name: String, specs: List[Spec], comment: String, checkp: Boolean): Spec = EnrichedSpec4(name, specs, Csignature.empty, Nil, Nil, Nil, Nil)
}

case class AnnotationType(annotationname: String)
case class NamedExpr(name: String, expr: Expr)
