/*
 * Models a parsed formal parameter list whose value parameters may carry a stolen marker, and
 * derives from it plain lists, source locations and marked positions.
 */
package kiv.parser

import kivbasic.printer.{Location, SourceLocation, StringAndLocation}

case class PreAnnotatedXov(preanyxov: PreAnyXov, stolen: Option[StringAndLocation])

case class PreAnnotatedFpl (annotatedfvalueparams: List[PreAnnotatedXov],
                            fvarparams: List[PreAnyXov],
                            foutparams: List[PreAnyXov]) extends SourceLocation with ExtractPreExprs
{
  /**
   * The locations of stolen markers come after the locations of all parameters.
   */
  override def locations:List[Location] = (fvalueparams ++ fvarparams ++ foutparams).flatMap(_.locations) ++
    annotatedfvalueparams.flatMap(_.stolen).map(_.loc)
  def getAllPreExprs:List[PreExpr] =annotatedfvalueparams.map(_.preanyxov) ++ fvarparams ++ foutparams
  lazy val fvalueparams:List[PreAnyXov] = annotatedfvalueparams.map(_.preanyxov)
  /**
   * True when no value parameter is marked, so an empty value list also gives true.
   */
  lazy val isFpl:Boolean = annotatedfvalueparams.forall{_.stolen.isEmpty}
  /**
   * Drops the markers, so only stolenIndices keeps track of them.
   */
  def prefpl = PreFpl (fvalueparams, fvarparams, foutparams)
  // positions of the value parameters that carry a stolen annotation
  val stolenIndices:List[Int] = annotatedfvalueparams.zipWithIndex.flatMap{case (x,i) => if(x.stolen.nonEmpty) Some(i) else None}
}
