/*
 * Describes proof-tree nodes; ptnodecount counts a sequent node as one and otherwise adds the
 * counts of all subtrees.
 */
package kiv.gui

import kiv.proof._

trait PTTree {
  def seqp:Boolean
  def subtr:List[PTTree]
  def premno:Int
  def comment:Comment
  def concl:PTTree
  def valtree:PTTree
  def ptnodecount: Int =
     if (seqp) 1
     else
       subtr.foldLeft(1)((x, tr) => x + tr.ptnodecount)
}
