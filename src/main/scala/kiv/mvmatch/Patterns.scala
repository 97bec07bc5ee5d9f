/*
 * Pattern trees for metavariable matching: term patterns with applications and binders, variable
 * declarations, assignments, substitution lists, operations and exception specifications.
 * mvtise_patspec_term and mvtise_patspec rebuild a pattern bottom-up, passing the same vars and
 * mvs lists down to every subpattern. In the cases here only the structure is rebuilt and
 * metavariables come back unchanged. PatConstrs offers shorthand constructors for lambdas and
 * declaration lists.
 */
package kiv.mvmatch

import kiv.command.{PatternsPatSubstlist, PatternsPatVdl}
import kiv.expr.{Expr, Op, Type, Xov}

/** Patterns: real expressions and programs are patterns too (Expr <: PatExpr, Prog <: PatProg);
  * the Pat* classes and the metavariables are the cases with metavariables inside. */
trait PExprorPatPExpr
trait PatPExpr extends PExprorPatPExpr
trait PatExpr extends PatPExpr {
  /** vars replaced by the corresponding metavariables mvs */
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]): PatExpr
}
trait PatProg extends PatPExpr

/** term metavariable */
case class Termmv(mvsym: Symbol, typ: Type) extends PatExpr {
  /**
   * A metavariable holds no variables, so it is returned as it is.
   */
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]): PatExpr = this
}
case class PatAp(patfct: PatExpr, patargs: List[PatExpr]) extends PatExpr {
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]) =
    // Rebuilds the application with the function and every argument processed, keeping the
    // argument order.
    PatAp(patfct.mvtise_patspec_term(vars, mvs), patargs.map(_.mvtise_patspec_term(vars, mvs)))
}
/** binder pattern: bindersym is ∀, ∃ or λ */
case class PatBinder(bindersym: String, patvl: PatVl, patbody: PatExpr) extends PatExpr {
  /**
   * Only the body is processed; the bound variable list patvl is copied into the result untouched.
   */
  def mvtise_patspec_term(vars: List[Xov], mvs: List[PatExpr]) = PatBinder(bindersym, patvl, patbody.mvtise_patspec_term(vars, mvs))
}

abstract class PatVl
case class PatVl1(patvarlist1: List[PatExpr]) extends PatVl

abstract class PatVdecl {
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatVdecl
}
case class PatVardecl(patvar: PatExpr, patterm: PatPExpr) extends PatVdecl {
  /**
   * The variable is always processed, and the right-hand side only when it is a term pattern. A
   * program pattern (a PatPExpr that is not a PatExpr) is kept as it is.
   */
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) = PatVardecl(patvar.mvtise_patspec_term(vars, mvs), patterm match {
    case e: PatExpr => e.mvtise_patspec_term(vars, mvs)
    case p => p
  })
}
case class PatRvardecl(patvar: PatExpr) extends PatVdecl {
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) = PatRvardecl(patvar.mvtise_patspec_term(vars, mvs))
}
/** metavariable for a list of declarations */
case class Vdlmv(vdlmvsym: Symbol)
abstract class PatVdl extends PatternsPatVdl
case class PatVdl1(patvdecllist1: List[PatVdecl]) extends PatVdl
/**
 * Matches fixed declarations before and after the list metavariable, which takes the declarations
 * lying between them.
 */
case class PatVdl3(patvdecllist1: List[PatVdecl], vdlmv: Vdlmv, patvdecllist2: List[PatVdecl]) extends PatVdl

abstract class PatAssign
case class PatAsg(patvar: PatExpr, patterm: PatPExpr) extends PatAssign
case class PatRasg(patvar: PatExpr) extends PatAssign
case class PatCasg(patvar: PatExpr, patterm: PatExpr) extends PatAssign

/**
 * Variable patterns and term patterns are held as two separate lists rather than as pairs.
 */
case class PatSubstlist(patsuvarlist: List[PatExpr], patsutermlist: List[PatExpr]) extends PatternsPatSubstlist

abstract class PatOp
case class PatOp1(op: Op) extends PatOp

abstract class PatExceptionSpecification
case class PatOpExceptionSpecification(patop: PatOp, patfma: PatExpr) extends PatExceptionSpecification
case class PatDefaultExceptionSpecification(patfma: PatExpr) extends PatExceptionSpecification

object PatConstrs {
  /**
   * Uses the "λ" binder symbol, one of the three listed for PatBinder.
   */
  def mkpatlambda(vl: PatVl, body: PatExpr): PatExpr = PatBinder("λ", vl, body)
  def mkpatvdl1(l: List[PatVdecl]): PatVdl = PatVdl1(l)
  def mkpatvdl3(l1: List[PatVdecl], vdlmv: Vdlmv, l2: List[PatVdecl]): PatVdl = PatVdl3(l1, vdlmv, l2)
}
