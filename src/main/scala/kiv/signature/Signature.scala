package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kivbasic.util.Primitive.detunion

/* Signatures and name lookup.
 *
 * A Signature lists a spec's type constructors (sorts are those of arity 0), operations, variables
 * and procedures. Currentsig wraps a Signature together with the built-in signature
 * (GlobalSig.predef_sig: bool nat int string char unit, true false = ∧ ∨ → ↔ ¬) and answers lookups:
 *   entries(sym)           every entry (TyCo, Op, Xov, Proc) named sym
 *   lookup_tyco(sym, n)    the type constructor sym with arity n;  lookup_sort(sym) = arity 0
 *   lookup_ops(sym)        the operations named sym (overloading allowed; built-in and spec ops)
 *   lookup_var(sym)        the variable sym
 *   lookup_proc(sym)       the procedure sym
 *   tycos, ops, vars, procs
 * toParsersig(vars) gives the parser's Parsersig (sig_tycos, sig_ops, sig_var, sig_proc).
 * The current signature is GlobalSig.currentsig, set with GlobalSig.withCurrentSig(sig){ ... };
 * Type.mksort / Type.mktyco resolve through it (GlobalSig.current_sig_entries).
 * Types are built with Type.mktyap / mkfuntype / mktuptype / mktyov (interned: equal types are eq).
 */
trait SigEntry {
  def entrysym: Symbol
  def ===(other: SigEntry): Boolean = this == other
}

/** sortlist: all type constructors (sorts have arity 0); oplist: constants, functions, predicates */
case class Signature(sortlist: List[TyCo], oplist: List[Op], varlist: List[Xov], proclist: List[Proc]) {
  def toCurrentsig: Currentsig = new Currentsig(this)
  def ++(s: Signature): Signature =
    Signature(detunion(sortlist, s.sortlist), detunion(oplist, s.oplist), detunion(varlist, s.varlist), detunion(proclist, s.proclist))
}

class Currentsig(val sig: Signature) {
  val fullsig: Signature = if (sig eq GlobalSig.predef_sig) sig else GlobalSig.predef_sig ++ sig
  private lazy val bysym: Map[Symbol, List[SigEntry]] =
    (fullsig.sortlist ::: fullsig.oplist ::: fullsig.varlist ::: fullsig.proclist).groupBy(_.entrysym)
  def entries(sym: Symbol): List[SigEntry] = bysym.getOrElse(sym, Nil)
  def tycos: List[TyCo] = fullsig.sortlist
  def ops: List[Op] = fullsig.oplist
  def vars: List[Xov] = fullsig.varlist
  def procs: List[Proc] = fullsig.proclist
  def lookup_tyco(sym: Symbol, arity: Int): Option[TyCo] = entries(sym).collectFirst { case t: TyCo if t.tycoarity == arity => t }
  def lookup_sort(sym: Symbol): Option[TyCo] = lookup_tyco(sym, 0)
  def lookup_ops(sym: Symbol): List[Op] = entries(sym).collect { case o: Op => o }
  def lookup_proc(sym: Symbol): Option[Proc] = entries(sym).collectFirst { case p: Proc => p }
  def lookup_var(sym: Symbol): Option[Xov] = entries(sym).collectFirst { case x: Xov => x }
  def toParsersig(extravars: List[Xov]): Parsersig = new Parsersig(this, extravars)
}

/** the parser's view: the current signature plus extra variables (those of a goal), which come first */
class Parsersig(val csig: Currentsig, val extravars: List[Xov]) {
  def sig_tycos(sym: Symbol): List[TyCo] = csig.entries(sym).collect { case t: TyCo => t }
  def sig_ops(sym: Symbol): List[Op] = csig.lookup_ops(sym)
  def sig_var(sym: Symbol): Option[Xov] = extravars.find(_.xovsym eq sym).orElse(csig.lookup_var(sym))
  def sig_proc(sym: Symbol): Option[Proc] = csig.lookup_proc(sym)
}

trait CurrentsigType

trait InstallSigPreProcType
