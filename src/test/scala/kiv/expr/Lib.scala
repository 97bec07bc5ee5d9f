/*
 * Builds the one fixed signature that every test parses against, and helpers that turn
 * plain-syntax text into expressions, programs, sequents and procedure declarations, and print
 * objects back for string comparison. No extra variables are passed, so only x, y, z and X are
 * known variable names.
 */
package kiv.expr

import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.signature.{GlobalSig, Signature}

/** A small signature (f, g, le over nat; procedures p, q) and its parser, for building real objects. */
object Lib {
  val nat = GlobalSig.nat_type
  val f = Op(Symbol("f"), Type.mkfuntype(List(nat, nat), nat), 0, None)
  val g = Op(Symbol("g"), Type.mkfuntype(List(nat), nat), 0, None)
  val le = Op(Symbol("le"), Type.mkfuntype(List(nat, nat), GlobalSig.bool_type), 0, None)
  val List(x, y, z) = List("x", "y", "z").map(n => Xov(Symbol(n), nat, false))
  /**
   * X is built with the last flag set, unlike x, y and z; the substflex tests rely on this
   * difference.
   */
  val X = Xov(Symbol("X"), nat, true)
  private val mt = MethodType(List(nat), Nil, List(nat), GlobalSig.unit_type, Static)
  /**
   * Both procedures share one method type: one nat value parameter, no var parameter and one nat
   * output parameter, which matches the call form p(x; ; y).
   */
  val List(p, q) = List("p", "q").map(n => ProcPdlConstrs.mkcachedproc(Symbol(n), mt, true))
  val csig = Signature(Nil, List(f, g, le), List(x, y, z, X), List(p, q)).toCurrentsig

  def e(s: String): Expr = Parse.parse_expr(s, csig, Nil)
  def pr(s: String): Prog = Parse.parse_prog(s, csig, Nil)
  def sq(s: String): kiv.proof.Seq = Parse.parse_seq(s, csig, Nil)
  def show(a: Any): String = Prettyprint.xpp(a)
  /**
   * x becomes the value parameter and y the output parameter, fitting the shared method type of p
   * and q.
   */
  def decl(proc: Proc, body: String): Procdecl = Procdecl(proc, Fpl(List(x), Nil, List(y)), pr(body))
}
