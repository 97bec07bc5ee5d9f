/*
 * Declares the argument forms a rule can take, as a sealed hierarchy, so matches over them are
 * checked for exhaustiveness. It also declares formula positions, sides, quantifier instances,
 * induction kinds and test results. ContextFct's premises uses these classes in pattern matches
 * and reads positions through Fmapos and Loc.
 */
package kiv.rule

import kiv.expr._
import kiv.prog.Prog
import kiv.instantiation.{Instlist, Substlist}
import kiv.proof.Seq
import kiv.util.KivType
import kivbasic.util.Typeerror

sealed abstract class Rulearg extends KivType
/**
 * Names one formula; premises checks that its side and shape fit the rule.
 */
case class Fmaposarg(thefmapos: Fmapos) extends Rulearg
case class Termarg(theterm: Expr) extends Rulearg
case class Vararg(thevararg: Xov) extends Rulearg
case class Vartermarg(xov: Xov, expr: Expr) extends Rulearg
case class Varlistarg(thevarlistarg: List[Xov]) extends Rulearg
case class Rulearglist(therulearglist: List[Rulearg]) extends Rulearg
case class Termlistarg(thetermlistarg: List[Expr]) extends Rulearg
case class Fmalistarg(thefmalistarg: List[Expr]) extends Rulearg
/**
 * The formulas that weakening drops.
 */
case class Fmaposlistarg(thefmaposlist: List[Fmapos]) extends Rulearg
case class Substlistarg(substlist: Substlist) extends Rulearg
case class Progarg(theprogarg: Prog) extends Rulearg
case class Indhyparg(indtype: Inductiontype, precond: Expr, postcond: Expr, indvar: Xov, indsubst: Substlist,
                     indpred: Expr) extends Rulearg
case class Fmaarg(thefmaarg: Expr) extends Rulearg
case class SeqSubstarg(theseq: Seq, theflssubst: Substlist) extends Rulearg
/**
 * Means no argument; some rules then pick the first fitting formula themselves.
 */
case object Emptyarg extends Rulearg
case class Intboolarg(intboolintarg: Int, intboolboolarg: Boolean) extends Rulearg
case class Inserteqarg(inserteqfmapos: Fmapos, inserteqrotatep: Boolean, inserteqdropp: Boolean,
                       inserteqpaths: List[List[Int]]) extends Rulearg
/**
 * The formula at exrpos is instantiated with exrquant's terms.
 */
case class Exrarg(exrpos: Fmapos, exrquant: Quantinput) extends Rulearg
case class Casedarg(casedpos: Fmapos, casedints: List[Int]) extends Rulearg
/**
 * In the script form of a lemma reference, an empty name stands for no spec or no instance.
 */
case class Namearg(thenamearg: String) extends Rulearg
/** applylemmainst: the user's instantiation; seq, instlist: the lemma and the computed instantiation. */
case class ApplyLemmaarg(applylemmaname: String, applylemmaoptspecinst: Option[(String, String)], applylemmainst: Instlist,
                         seq: Seq, instlist: Instlist) extends Rulearg
/**
 * Has the same fields as ApplyLemmaarg, and script_arg converts it in the same way.
 */
case class Rewritearg(rewritelemmaname: String, rewriteoptspecinst: Option[(String, String)], rewriteinst: Instlist,
                      seq: Seq, instlist: Instlist) extends Rulearg
case class ACIRewritearg(rewritelemmaname: String, rewriteoptspecinst: Option[(String, String)], rewriteinst: Instlist,
                         seq: Seq, instlist: Instlist) extends Rulearg

sealed abstract class Loc { def leftlocp: Boolean }
case object Leftloc extends Loc { def leftlocp = true }
case object Rightloc extends Loc { def leftlocp = false }

/** A formula position: side and 1-based index. */
case class Fmapos(theloc: Loc, thepos: Int) {
  /**
   * For example, Fmapos(Leftloc, 2) prints as "l2".
   */
  def pp_fmapos: String = (if (theloc.leftlocp) "l" else "r") + thepos
}

/** The instances for a quantifier rule. */
sealed abstract class Quantinput extends KivType {
  def quantprogp: Boolean = false
  /**
   * Only Quantprog overrides this, so asking any other instance for a program throws.
   */
  def thequantprog: Prog = throw Typeerror("No program given as quantifier instance")
  def quanttermlistp: Boolean = false
  /**
   * Quantprog does not override this, so asking it for terms throws Typeerror.
   */
  def thequanttermlist: List[Expr] = throw Typeerror("No terms given as quantifier instances")
  def abortp: Boolean = false
  def discardp: Boolean = false
  def computedp: Boolean = false
}
case class Quantprog(override val thequantprog: Prog) extends Quantinput {
  override def quantprogp = true
}
case class Quanttermlist(override val thequanttermlist: List[Expr]) extends Quantinput {
  override def quanttermlistp = true
}
/**
 * Carries the terms together with the three flags as constructor values.
 */
case class Extquanttermlist(override val thequanttermlist: List[Expr], override val abortp: Boolean,
                            override val discardp: Boolean, override val computedp: Boolean) extends Quantinput

sealed abstract class Inductiontype { def standardinductiontypep: Boolean }
case object Standardinductiontype extends Inductiontype { def standardinductiontypep = true }
case object Nonstandardinductiontype extends Inductiontype { def standardinductiontypep = false }

/**
 * Oktestres is the only shown result; ckivrule_app takes it without reading it.
 */
sealed abstract class Testres
case object Oktestres extends Testres
