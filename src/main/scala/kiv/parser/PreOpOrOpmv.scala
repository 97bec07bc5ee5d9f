/*
 * Gives a parsed operation or operation metavariable a printable PatOp, which toString
 * pretty-prints.
 */
package kiv.parser

import kiv.printer.Prettyprint._
import kiv.expr.Op
import kiv.mvmatch.{PatOp, PatOp1}
import kiv.signature.GlobalSig
import kivbasic.printer.Location

trait PreOpOrOpmv
{
  val locations : List[Location]
  
  def make_printable_preoporopmv : PatOp = this match {
    case PreOpmv(opmv, typevar, oql) =>
      opmv
    case PreOp(opsym, subops, defops, loc) =>
      val ops = subops ::: defops.map(_.rawop)  // subops followed by the raw ops of defops
      if(ops.nonEmpty) 
      {
	// Tuple and modify-function symbols print under fixed names with the first op's type. Any
	// other symbol prints as its first op, and the cast fails if that is no Op.
	if(opsym==GlobalSig.tupconstrsym) PatOp1(Op(Symbol("<Tuple>"), ops.head.typ, 0, None))
	else if(opsym==GlobalSig.modfunsym) PatOp1(Op(Symbol("<ModifyFun>"), ops.head.typ, 0, None))
	else PatOp1(ops.head.asInstanceOf[Op])
      }
      else PatOp1(Op(opsym, GlobalSig.bool_type, 5, None))
  }
    override def toString = xpp(make_printable_preoporopmv )
}
