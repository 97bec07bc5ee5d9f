/*
 * Wraps a parsed expression as an exception specification, either tied to an operator or a
 * default. It forwards variable, annotation and token queries to that expression and converts
 * itself to a pattern form for pretty-printing.
 */
package kiv.parser

import kiv.printer.Prettyprint._
import kiv.expr.{InstOp, Op}
import kiv.mvmatch.{PatDefaultExceptionSpecification, PatExceptionSpecification, PatOp1, PatOpExceptionSpecification}
import kivbasic.printer.SourceLocation

abstract class PreExceptionSpecification(val expr : PreExpr) extends SourceLocation with ExtractPreExprs
{
  def getAllPreXov = expr.getAllPreXov
  def getAllPreAnnotations = expr.getAllPreAnnotations
  
  def labelTokens = expr.labelTokens
  def progTokens = expr.progTokens
  def make_printable : PatExceptionSpecification = (this : @unchecked) match {
    case PreOpExceptionSpecification(opmv, e) => 
      val ex = e.make_printable
      opmv match {
	// Assumes a PreOp prints as an InstOp wrapping a plain Op; anything else makes the casts
	// throw.
	case preop : PreOp => PatOpExceptionSpecification(PatOp1(preop.make_printable.asInstanceOf[InstOp].rawop.asInstanceOf[Op]), ex) 
	// An operator metavariable is passed through unchanged.
	case preopmv : PreOpmv => PatOpExceptionSpecification(preopmv.opmv, ex)
      }
    case PreDefaultExceptionSpecification(e) =>
      val ex = e.make_printable
      PatDefaultExceptionSpecification(ex)
  }
  // Printing goes through make_printable, so toString throws wherever that conversion does.
  override def toString = xpp(make_printable)
}
