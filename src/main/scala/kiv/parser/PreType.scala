/*
 * PreId is a parsed type variable holding its symbol and source location. It answers true both as
 * an id and as a sort.
 */
package kiv.parser

import kiv.printer._
import kivbasic.printer.{Prepenv, Prepobj, SymbolAndLocation,Location}


case class PreId(override val pretypevarsym : SymbolAndLocation) extends PreType {
    override def preidp : Boolean =                                    true
    def startloc:Option[Location] = Some(pretypevarsym.loc)
    override def presortp : Boolean =                                  true 
    override def presortsym : Symbol =                                 pretypevarsym.sym
    /**
     * Only symbols are compared, so two PreIds with the same symbol at different positions are
     * equal. The preidp test runs first, so the other side's symbol is read only when it is an id.
     */
    override infix def pretype_equals(that : PreType)  : Boolean =     that.preidp &&  pretypevarsym.sym == that.pretypevarsym.sym
    override def prep(container: Any, pos:Int, pe : Prepenv) : Prepobj = prep_preid(pe, container, pos, this)
}
