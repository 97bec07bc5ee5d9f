package kiv.module

import kiv.expr.Expr
import kiv.prog.Proc
import kivbasic.util.Typeerror

/** an operation's image under a mapping: a term or a procedure */
sealed abstract class Exprorproc {
  def isexprp: Boolean = false
  def isprocp: Boolean = false
  def expr: Expr = throw Typeerror(List("Isproc.expr undefined"))
  def proc: Proc = throw Typeerror(List("Isexpr.proc undefined"))
}
case class Isexpr(override val expr: Expr) extends Exprorproc { override def isexprp = true }
case class Isproc(override val proc: Proc) extends Exprorproc { override def isprocp = true }
