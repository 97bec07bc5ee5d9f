package kiv.proof

import kiv.expr._
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.rule.{ContextFct, Rulearg}
import kiv.gui.BasicIO

case class Comment(text: String)

/** A proof tree: an open goal is a bare `Seq`; a rule step is a `Ruletree` whose subtrees are its premises. */
sealed abstract class Tree extends kiv.gui.PTTree {
  def concl: Seq
  def subtr: List[Tree]
  def rulename: String
  def comment: Comment
  def premno: Int = subtr.length
  def valtree: Tree = this
  def nodecount: Int = ptnodecount

  /** The open goals, left to right: goal k is `prems(k - 1)`. */
  def prems: List[Seq] = this match {
    case s: Seq => List(s)
    case _ => subtr.flatMap(_.prems)
  }

  /** Replaces open goal n (1-based) by t. */
  def replace_goal(n: Int, t: Tree): Tree = this match {
    case _: Seq => if (n == 1) t else this
    case r: Ruletree =>
      val (subs, _) = r.subtr.foldLeft((List[Tree](), n)) { case ((acc, k), s) =>
        val g = s.prems.length
        ((if (k >= 1 && k <= g) s.replace_goal(k, t) else s) :: acc, k - g)
      }
      r.copy(subtr = subs.reverse)
  }

  /** path: 0-based indices into subtr from this node. */
  def update_comment_text(path: List[Int], text: String): Tree = (this, path) match {
    case (r: Ruletree, Nil) => r.copy(comment = Comment(text))
    case (r: Ruletree, i :: rest) if i >= 0 && i < r.subtr.length =>
      r.copy(subtr = r.subtr.updated(i, r.subtr(i).update_comment_text(rest, text)))
    case (_: Seq, Nil) => BasicIO.print_error_anyfail("An open goal has no comment.")
    case _ => BasicIO.print_error_anyfail("There is no proof step at tree path " + path.mkString(" ") + ".")
  }

  def extract_proofscript: List[(String, Rulearg)] = this match {
    case r: Ruletree => (r.rulename, r.rulearg) :: r.subtr.flatMap(_.extract_proofscript)
    case _ => Nil
  }
}

case class Ruletree(concl: Seq, rulename: String, rulearg: Rulearg, subtr: List[Tree], comment: Comment) extends Tree {
  def seqp = false
}

case class Seq(ant: List[Expr], suc: List[Expr]) extends Tree with SubstReplSeq with kiv.spec.ApplyMappingSeq {
  def seqp = true
  def concl: Seq = this
  def subtr: List[Tree] = Nil
  def rulename = ""
  def comment = Comment("")

  def free: List[Xov] = (ant ++ suc).flatMap(_.free).distinct
  def vars: List[Xov] = (ant ++ suc).flatMap(_.vars).distinct

  def analyse_proof(base: Lemmabase, s: Systeminfo): (Systeminfo, Tree, List[Goalinfo]) =
    (s, this, List(Goalinfo(Maingoaltype, 1, "")))

  def equal_mod_renaming(s: Seq): Boolean = this == s || {
    val (f1, f2) = (free, s.free)
    f1.length == f2.length && ant.length == s.ant.length && suc.length == s.suc.length &&
      f1.lazyZip(f2).forall((x, y) => (x.typ eq y.typ) && x.flexiblep() == y.flexiblep()) &&
      repl_adjust(f1, f2, false) == s
  }
}

case class Treeinfo(treeinfotree: Tree, treeinfoinfos: List[Goalinfo])

object TreeConstrs {
  def mkseq(ant: List[Expr], suc: List[Expr]): Seq = Seq(ant, suc)

  /** The tree of seq after replaying script; a failing step and the steps after it leave open goals. */
  def replay_proofscript(seq: Seq, script: List[(String, Rulearg)], base: Lemmabase): Tree =
    ContextFct.replay(seq, script, ContextFct.base_lemmas(base))
}
