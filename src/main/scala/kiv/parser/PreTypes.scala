/*
 * Pre-types as written or inferred before type checking: type applications, type variables from
 * the source, and numbered system type variables made during inference. Kind-specific accessors
 * return the part on the matching subclass and raise a Typeerror at the type's start location
 * otherwise. pretype_equals compares structure while ignoring locations, and pp_pretype prints the
 * written syntax, with function and tuple types in infix form.
 */
package kiv.parser

import kiv.signature.GlobalSig
import kiv.util.KivType
import kivbasic.printer._
import kivbasic.util.Typeerror

abstract class PreType extends KivType {
  /**
   * The default throws a Typeerror with the printed type; PreTyOv overrides it to return its
   * symbol.
   */
  def pretypevarsym: SymbolAndLocation = throw Typeerror("Type " + pp_pretype + " is no type variable", startloc)
  def preidp: Boolean = false
  def presortp: Boolean = false
  def presortsym: Symbol = throw Typeerror("Type " + pp_pretype + " is no sort", startloc)
  def startloc: Option[Location]
  def pretyapp: Boolean = false
  def pretyco: PreTyCo = throw Typeerror("Type " + pp_pretype + " is no type application", startloc)
  def pretycolocs: List[Location] = Nil
  def pretypevars: List[PreTyOv] = Nil

  infix def pretype_equals(that: PreType): Boolean = (this, that) match {
    case (PreTyAp(c1, a1), PreTyAp(c2, a2)) =>
      // Compares constructor symbols and arguments pairwise, ignoring locations. The length check
      // is needed because lazyZip stops at the shorter list.
      c1.symloc.sym == c2.symloc.sym && a1.length == a2.length && a1.lazyZip(a2).forall(_ pretype_equals _)
    case (PreTyOv(v1), PreTyOv(v2)) => v1.sym == v2.sym
    // Any other pair, including two system variables, falls back to case-class equality.
    case _ => this == that
  }

  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = new Prepobj(container, pos, pp_pretype)

  def pp_pretype: String = this match {
    case PreTyAp(c, Nil) => c.symloc.sym.name
    case PreTyAp(c, args) if c.symloc.sym eq GlobalSig.funtycosym =>
      // The last argument is the result. For arguments A, B, C this prints "A × B → C", and
      // function-typed arguments get parentheses through pp_basicpretype.
      args.init.map(_.pp_basicpretype).mkString(" × ") + " → " + args.last.pp_pretype
    case PreTyAp(c, args) if c.symloc.sym eq GlobalSig.tuptycosym => args.map(_.pp_basicpretype).mkString("(", " × ", ")")
    case PreTyAp(c, args) => c.symloc.sym.name + args.map(_.pp_pretype).mkString("[", ", ", "]")
    case PreTyOv(v) => "'" + v.sym.name
    case PreSysTyOv(n) => "?" + n
    case _ => pretypevarsym.sym.name
  }

  def pp_basicpretype: String = this match {
    case PreTyAp(c, _ :: _) if c.symloc.sym eq GlobalSig.funtycosym => "(" + pp_pretype + ")"
    case _ => pp_pretype
  }
}

object PreType {
  def mkprefuntype(args: List[PreType], res: PreType): PreType =
    // Arity counts the arguments plus the result. ZeroLocation makes startloc fall through to the
    // arguments.
    PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.funtycosym, ZeroLocation), args.length + 1), args :+ res)
}

case class PreTyCo(symloc: SymbolAndLocation, arity: Int) {
  def pretycoloc: Location = symloc.loc
}

case class PreTyAp(override val pretyco: PreTyCo, args: List[PreType]) extends PreType {
  override def pretyapp = true
  /**
   * A constructor at ZeroLocation (as built by mkprefuntype) takes its start from the first
   * argument that has one, or None.
   */
  def startloc = if (pretyco.pretycoloc == ZeroLocation) args.flatMap(_.startloc).headOption else Some(pretyco.pretycoloc)
  override def pretycolocs = pretyco.pretycoloc :: args.flatMap(_.pretycolocs)
  override def pretypevars = args.flatMap(_.pretypevars)
}

case class PreTyOv(override val pretypevarsym: SymbolAndLocation) extends PreType {
  def startloc = Some(pretypevarsym.loc)
  override def pretypevars = List(this)
}

/** A type variable made up for inference (never written in the source). */
case class PreSysTyOv(n: Int) extends PreType {
  def startloc = None
}

object PreSysTyOv {
  private var counter = 0
  /**
   * The counter is incremented before use, so numbering starts at 1. It is never reset here, so
   * each call yields a new number.
   */
  def generateNextPreSysTyOv: PreSysTyOv = { counter += 1; PreSysTyOv(counter) }
}
