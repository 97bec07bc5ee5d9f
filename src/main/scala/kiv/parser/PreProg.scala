/*
 * Program-side pre-trees: simple constructs, parallel assignments, let blocks, calls, procedure
 * references and formal parameter lists. Each node builds its locations, program tokens and label
 * tokens by joining those of its parts in source order. subpexprs flattens declarations into
 * variable and term, so the PrePExprExtractFct traversals reach them. respexpr and PreProc.proc
 * are mutable slots, null until type checking or procedure resolution fills them.
 */
package kiv.parser

import kiv.mvmatch._
import kiv.prog.Proc
import kivbasic.printer._

abstract class PreProg extends PrePExpr {
  var respexpr: PExprorPatPExpr = null
  override def preprogp = true
  def make_printable: PatPExpr = restyped.asInstanceOf[PatPExpr]
  def keywordTokens: List[StringAndLocation] = subpexprs.flatMap(_.keywordTokens)
}

/** skip, abort, `p1; p2`, `if b then p1 [else p2]`, `while b do p`, `returnasg [x] { p }`: `kind` names the construct,
 *  `parts` are its pieces in source order. */
case class PreSimpleProg(kind: String, tokens: List[StringAndLocation], parts: List[PrePExpr]) extends PreProg {
  def locations = tokens.map(_.loc) ::: parts.flatMap(_.locations)
  /**
   * The construct's own tokens come first, then those of each part.
   */
  def progTokens = tokens ::: parts.flatMap(_.progTokens)
  def labelTokens = parts.flatMap(_.labelTokens)
  override def subpexprs = parts
}

/** Parallel assignment `x := t, y := ?` (PreVardecl / PreRvardecl per variable). */
case class PreAsg(asgs: List[PreVdecl]) extends PreProg {
  def locations = asgs.flatMap(_.locations)
  def progTokens = asgs.flatMap(_.progTokens)
  def labelTokens = asgs.flatMap(_.labelTokens)
  /**
   * Each declaration adds its variable and, if present, its term as children.
   */
  override def subpexprs = asgs.flatMap(vdeclparts)
}

case class PreLet(letToken: StringAndLocation, inToken: StringAndLocation, vdl: PreVdl, prog: PrePExpr) extends PreProg {
  def locations = letToken.loc :: inToken.loc :: vdl.locations ::: prog.locations
  def progTokens = letToken :: inToken :: vdl.progTokens ::: prog.progTokens
  def labelTokens = vdl.labelTokens ::: prog.labelTokens
  /**
   * Children are the declared variables and their initial terms, followed by the body.
   */
  override def subpexprs = (vdl match { case PreVdl1(l) => l.flatMap(vdeclparts) }) :+ prog
}

sealed abstract class PreVdl {
  def locations: List[Location]
  def labelTokens: List[PreLabelToken]
  def progTokens: List[StringAndLocation]
}

case class PreVdl1(vdecls: List[PreVdecl]) extends PreVdl {
  def locations = vdecls.flatMap(_.locations)
  def labelTokens = vdecls.flatMap(_.labelTokens)
  def progTokens = vdecls.flatMap(_.progTokens)
}

/** `call p(v1, v2; r1; o1)`: `apl` holds the value, var and out parameters. */
case class PreCall(callToken: StringAndLocation, preproc: PreProc, apl: List[List[PreExpr]]) extends PreProg {
  def locations = callToken.loc :: preproc.locations ::: apl.flatten.flatMap(_.locations)
  /**
   * Only the call token and argument tokens are listed; the procedure name's location appears in
   * locations but not here.
   */
  def progTokens = callToken :: apl.flatten.flatMap(_.progTokens)
  def labelTokens = Nil
  /**
   * Only the arguments are children. The called procedure is reached through preproc, which
   * getAllPreProc reads.
   */
  override def subpexprs = apl.flatten
}

/**
 * PreVardecl(x, t) gives List(x, t); a random declaration PreRvardecl(x) gives only List(x).
 */
def vdeclparts(d: PreVdecl): List[PrePExpr] = d match {
  case PreVardecl(x, t) => List(x, t)
  case PreRvardecl(x) => List(x)
}

case class PreProc(procsym: Symbol, preprocloc: Location) {
  /**
   * Null until the name is resolved; getAllPreProc checks this field.
   */
  var proc: Proc = null
  def locations = List(preprocloc)
}

case class PreFpl(fvalueparams: List[PreAnyXov], fvarparams: List[PreAnyXov], foutparams: List[PreAnyXov])
  extends SourceLocation with ExtractPreExprs {
  /**
   * Value, then var, then out parameters, with the order inside each group kept.
   */
  def getAllPreExprs: List[PreExpr] = fvalueparams ++ fvarparams ++ foutparams
  def locations = getAllPreExprs.flatMap(_.locations)
}
