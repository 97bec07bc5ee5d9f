/*
 * Pre-expression trees built by the parser before type checking. Every node carries its source
 * locations, and the type checker stores its typed result in the mutable respexpr. restyped reads
 * that result and raises a Typeerror if it is still unset. PrePExprExtractFct walks a whole tree
 * through allprepexprs and filters it by node kind. Tokens and locations are gathered by recursing
 * over subpexprs, which each compound node overrides with its direct children.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.prog.Proc
import kivbasic.printer._
import kivbasic.util.Typeerror

trait ExtractPreExprs {
  def getAllPreExprs: List[PreExpr]
}

/** Collectors over a pre-expression tree; `subpexprs` are the direct children. */
trait PrePExprExtractFct { this: PrePExpr =>
  def subpexprs: List[PrePExpr] = Nil
  /**
   * Pre-order: the node first, then each child's subtree from left to right. For PreAp(f, List(a,
   * b)) this gives ap, f, then the subtrees of a and b.
   */
  def allprepexprs: List[PrePExpr] = this :: subpexprs.flatMap(_.allprepexprs)
  def getAllSubPreExprs: List[PreExpr] = allprepexprs.collect { case e: PreExpr => e }
  def getAllPreXov: List[PreXov] = allprepexprs.collect { case x: PreXov => x }
  def getAllPreAnyXov: List[PreAnyXov] = allprepexprs.collect { case x: PreAnyXov => x }
  def getAllMetaVars: List[PreMetaVariable] = allprepexprs.collect { case x: PreMetaVariable => x }
  def getAllPreOp: List[PreOp] = allprepexprs.collect { case x: PreOp => x }
  /**
   * Only variables with a written type annotation add a type; duplicates are kept.
   */
  def getAllPreTypes: List[PreType] = getAllPreAnyXov.flatMap(_.optpretype)
  def getAllPreProc(knownProcsR: Map[String, Proc]): List[PreProc] =
    // A call is collected when its procedure is already resolved (proc non-null) or its name is a
    // key of knownProcsR. Any other call is skipped.
    allprepexprs.collect { case c: PreCall if c.preproc.proc != null || knownProcsR.contains(c.preproc.procsym.name) => c.preproc }
  def getAllPreAnnotations: List[PreAnnotation] = allprepexprs.collect { case a: PreAnnotation => a }
  def restyped: PExprorPatPExpr =
    // Reports at the node's first location, or with no location when the node has none.
    if (respexpr == null) throw Typeerror("Expression is not typed yet", locations.headOption) else respexpr
}

/** An annotation node in a program (the plain syntax has none). */
trait PreAnnotation {
  def assertions: PreAnnotationAssertions
}

trait PreAnnotationAssertions {
  def specNames: List[StringAndLocation]
  def alltokenlocations: List[Location]
}

abstract class PreExpr extends PrePExpr {
  def locations: List[Location]
  def typ: Type
  /**
   * Stays null until the type checker sets it. resexpr returns it unchecked, null included, while
   * restyped throws.
   */
  var respexpr: PExprorPatPExpr = null
  def resexpr: PExprorPatPExpr = respexpr
  override def preexprp = true
  def make_printable: PatExpr = restyped.asInstanceOf[PatExpr]
  def progTokens: List[StringAndLocation] = subpexprs.flatMap(_.progTokens)
  def labelTokens: List[PreLabelToken] = subpexprs.flatMap(_.labelTokens)
  def keywordTokens: List[StringAndLocation] = subpexprs.flatMap(_.keywordTokens)
  /**
   * Casts the typed result to Expr, so it works only for a typed expression and not for a program
   * or pattern result.
   */
  def restyp: Type = restyped.asInstanceOf[Expr].typ
}

object PreExpr {
  /**
   * Each element of the union list is cast, so every element is treated as a PreExpr.
   */
  implicit def preanyxovs_to_preexprs(l: List[PreExpr | PreAnyXov]): List[PreExpr] = l.map(_.asInstanceOf[PreExpr])
}

implicit def preanyxov_to_preexpr(x: PreAnyXov): PreExpr = x.asInstanceOf[PreExpr]

case class PreXov(xovsym: Symbol, xovloc: Location, optpretype: Option[PreType] = None) extends PreExpr with PreAnyXov {
  var xov: Xov = null
  def locations = List(xovloc)
  /**
   * xov is null until the variable is resolved, and typ reads the type from it.
   */
  def typ = xov.typ
}

case class PreOp(opsym: Symbol, subops: List[Op], defops: List[InstOp], locations: List[Location]) extends PreExpr with PreOpOrOpmv {
  /**
   * An operation's type is read from its typed result, so it exists only after type checking.
   */
  def typ = restyp
}

case class PreOpmv(opmv: PatOp, typevar: Type, locations: List[Location]) extends PreExpr with PreOpOrOpmv {
  def typ = typevar
}

case class PreNumint(bi: BigInt, tys: List[Type], _loc: Location) extends PreExpr with OpDef {
  def locations = List(_loc)
  def typ = restyp
  /**
   * Matches when the op's type is one of tys and its name is the decimal text of bi. For bi = 3,
   * an Op named "3" of a type in tys matches. A NumOp that is not an Op never matches.
   */
  def matches(numop: NumOp): Boolean = tys.contains(numop.typ) && (numop match {
    case op: Op => op.opsym.name == bi.toString
    case _ => false
  })
}

case class PreNumstring(s: String, tpe: Type, _loc: Location) extends PreExpr with OpDef {
  def locations = List(_loc)
  def typ = tpe
  /**
   * A string literal needs the exact type tpe and an Op whose name equals s.
   */
  def matches(numop: NumOp): Boolean = numop.typ == tpe && (numop match {
    case op: Op => op.opsym.name == s
    case _ => false
  })
}

/** Application `f(a1, ..., an)`, also infix `a op b` and prefix `¬ a`. */
case class PreAp(fct: PreExpr, args: List[PreExpr]) extends PreExpr {
  /**
   * The function's locations come first, then each argument's in order.
   */
  def locations = fct.locations ::: args.flatMap(_.locations)
  def typ = restyp
  override def subpexprs = fct :: args
}

sealed abstract class PreVl extends SourceLocation

case class PreVl1(patvarlist1: List[PreExpr]) extends PreVl {
  def locations = patvarlist1.flatMap(_.locations)
}

abstract class PreBinder extends PreExpr {
  val vl: PreVl
  val fma: PreExpr
  def expr_constr: (List[Xov], Expr) => Expr
  def patexpr_constr: (PatVl, PatExpr) => PatExpr
  /**
   * Children are the bound variables followed by the body, so traversals visit variables before
   * the formula.
   */
  override def subpexprs = (vl match { case PreVl1(l) => l }) :+ fma
}

/** `∀ vl. fma` or `∃ vl. fma`; the token says which. */
case class PreQuant(quantToken: StringAndLocation, vl: PreVl, fma: PreExpr) extends PreExpr {
  def locations = quantToken.loc :: vl.locations ::: fma.locations
  def typ = restyp
  override def subpexprs = (vl match { case PreVl1(l) => l }) :+ fma
  /**
   * The quantifier token is placed before any keyword tokens found in the variables and body.
   */
  override def keywordTokens = quantToken :: super.keywordTokens
}

/** `⟨prog⟩ fma`, `⟨|prog|⟩ fma` or `[prog] fma`; the open token says which. */
case class PreDia(openToken: StringAndLocation, closeToken: StringAndLocation, prog: PrePExpr, fma: PreExpr) extends PreExpr {
  /**
   * Both bracket tokens come first, then the program's locations, then the formula's.
   */
  def locations = openToken.loc :: closeToken.loc :: prog.locations ::: fma.locations
  def typ = restyp
  override def subpexprs = List(prog, fma)
  override def keywordTokens = openToken :: closeToken :: super.keywordTokens
}

case class PreOpExceptionSpecification(opmv: PreOpOrOpmv, e: PreExpr) extends PreExceptionSpecification(e) {
  def locations = opmv.locations ::: e.locations
  /**
   * Only the formula counts as a pre-expression; the operation part is left out.
   */
  def getAllPreExprs = List(e)
}

case class PreDefaultExceptionSpecification(e: PreExpr) extends PreExceptionSpecification(e) {
  def locations = e.locations
  def getAllPreExprs = List(e)
}
