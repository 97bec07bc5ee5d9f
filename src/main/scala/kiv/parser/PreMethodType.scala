/*
 * Holds a method signature's parsed value, var and out parameter types, result type and
 * this-parameter, and collects the source locations of its parameter and result types.
 */
package kiv.parser

import kiv.prog.ThisParam
import kiv.signature._
import kivbasic.printer._
import kiv.util.KivType

case class PreMethodType(svalueparams:List[PreType],
                         svarparams:List[PreType],
                         soutparams:List[PreType],
                         resulttype:PreType,
                         thisparam:ThisParam) extends KivType with kivbasic.printer.SourceLocation with InstallSigPreProcType{
  /**
   * The implicit unit result is dropped by getAllPreTypes, so it contributes no location here.
   */
  override def locations : List[Location] = {
    getAllPreTypes.flatMap(pt => pt.pretycolocs)
  }

  def getAllPreTypes : List[PreType] = {
    // an implicit unit result type without location is not listed
    val restylist = resulttype match {
      case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.unitsym, ZeroLocation), 0), Nil) => Nil
      case _ => List(resulttype)
    }
    // Order is value, var, then out parameters, with the result type last when present.
    svalueparams ::: svarparams ::: soutparams ::: restylist
  }
}
