/*
 * Lets signature entries test whether they match a NumOp and print literals and operations
 * readably.
 */
package kiv.parser

import kiv.expr.NumOp
import kiv.signature.GlobalSig

trait OpDef {
  def matches(numop:NumOp):Boolean
  /**
   * The type decides the form: 5 with int type prints as 5 : Int, and an operation prints its
   * quoted name and pretty-printed type.
   */
  override def toString:String = {this match{
    case PreNumint(bi,List(tpe),_) if GlobalSig.int_type==tpe=> bi.toString+" : Int"
    case PreNumint(bi,List(tpe),_) if GlobalSig.nat_type==tpe=> bi.toString+" : Nat"
    case PreNumstring(s,tpe,_) if GlobalSig.string_type==tpe=> "\""+s+"\""
    case PreNumstring(s,tpe,_) if GlobalSig.char_type==tpe=> "\'"+s+"\'"
    case PreSigOp(token,_,prety,_,_,_) => "'"+token.sym.name+"' : "+prety.pp_pretype
    case _ => ???
  }}
}
