/*
 * Applies renamings and substitutions to a sequent formula by formula, over the antecedent and the
 * succedent. The sequent is rebuilt through TreeConstrs.mkseq only when one of them changed.
 * subst_seq and replace_seq validate their argument lists and drop identity pairs before
 * delegating to subst_seq1 and repl. repl_adjust instead renames clashing replacement variables to
 * fresh ones.
 */
package kiv.expr

import kiv.printer.Prettyprint
import kiv.signature._
import kiv.proof._
import kivbasic.util._
import kivbasic.util.ListFct._

trait SubstReplSeq { this: Seq =>
  
  /**
   * Each formula goes through repl_test. The sequent is kept when smapcar returns the same
   * antecedent and succedent objects.
   */
  def repl(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Seq = 
     { val rant = Primitive.smapcar((fm : Expr) => fm.repl_test(varlist,repllist,trp),ant)
       val rsuc = Primitive.smapcar((fm : Expr) => fm.repl_test(varlist,repllist,trp),suc)
       if((ant eq rant) && (suc eq rsuc)) this else TreeConstrs.mkseq(rant,rsuc) }
  
  
  
  def replold(oldlist : List[Xov], newlist : List[Xov]) : Seq = 
    { val sant = ant.map(_.replold(oldlist,newlist))
      val ssuc = suc.map(_.replold(oldlist,newlist))
      if((ant eq sant) && (suc eq ssuc)) this else TreeConstrs.mkseq(sant,ssuc) }
  
  
  def subst_seq1(varlist : List[Xov], terlist : List[Expr], trp : Boolean, substeqp : Boolean) : Seq =
    { val sant = Primitive.smapcar((fm : Expr) => fm.subst_expr(varlist,terlist,trp,substeqp),ant)
      val ssuc = Primitive.smapcar((fm : Expr) => fm.subst_expr(varlist,terlist,trp,substeqp),suc)
      if((ant eq sant) && (suc eq ssuc)) this else TreeConstrs.mkseq(sant,ssuc) }
  
  
  /**
   * Drops pairs where the variable equals its term. If none remain, the sequent is returned
   * untouched; otherwise subst_seq1 runs with trp false.
   */
  def subst_seq_intern_init(varlist : List[Xov], terlist : List[Expr], substeqp : Boolean) : Seq = 
    { val (varl1, terml1) = Filter2((_ : Xov) != (_ : Expr),varlist,terlist)
      if(varl1.isEmpty) this else subst_seq1(varl1,terml1,false, substeqp) }
  
  
  /**
   * Same as subst_seq_intern_init but passes trp true.
   */
  def subst_seq_intern_trace(varlist : List[Xov], terlist : List[Expr], substeqp : Boolean) : Seq = 
    { val (varl1, terml1) = Filter2((_ : Xov) != (_ : Expr),varlist,terlist)
      if(varl1.isEmpty) this else subst_seq1(varl1,terml1,true, substeqp) }
  
  
  /**
   * Checks that trp and substeqp are not both set, then list lengths, duplicate variables and eq
   * types. Each failure raises Typeerror, and the flag then selects the trace or init path.
   */
  def subst_seq_intern(varlist : List[Xov], terlist : List[Expr], trp : Boolean, substeqp : Boolean) : Seq = {
    if(trp && substeqp) throw Typeerror(List("trace = T?, eq? = T not implemented"))
    if(! (varlist.length == terlist.length))
      throw Typeerror(List("subst called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" of different length"))
    if(Primitive.has_duplicates(varlist))
      throw Typeerror(List("subst called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" (duplicates in variables)"))
    if(! Primitive.Forall2((vari : Xov, term : Expr) => vari.typ eq term.typ, varlist, terlist))
      throw Typeerror(List("subst called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" (incorrect types)"))
    if(trp) subst_seq_intern_trace(varlist,terlist, substeqp) else subst_seq_intern_init(varlist,terlist, substeqp)
  }
  
  def subst_seq(varlist : List[Xov], terlist : List[Expr], tracep : Boolean, substeqp : Boolean) : Seq =
    subst_seq_intern(varlist,terlist, tracep, substeqp)
  
  def repl_seq_test(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Seq = 
    if(varlist.isEmpty) this else repl(varlist,repllist,trp)
  
  
  /**
   * Both lists must be duplicate-free, equal in length and type, and agree in flexibility.
   * Replacement variables must be new unless they are also replaced. In a sequent with x and y, x
   * -> y fails because y occurs. The swap x -> y, y -> x passes, since repll1 minus varl1 is
   * empty.
   */
  def replace_seq(varlist : List[Xov], repllist : List[Xov], tracep : Boolean) : Seq = {
    if(! (varlist.length == repllist.length))
      throw Typeerror(List("replace_seq called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(repllist)+" of different length"))
    if(Primitive.has_duplicates(varlist)  || Primitive.has_duplicates(repllist))
      throw Typeerror(List("replace_seq called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(repllist)+" (duplicates in variables)"))
    if(! Primitive.Forall2((vari : Xov, term : Xov) => vari.typ eq term.typ, varlist, repllist))
      throw Typeerror(List("replace_seq called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(repllist)+" (incorrect types)"))
    if(! Primitive.Forall2((vari : Xov, term : Xov) => vari.flexiblep == term.flexiblep, varlist, repllist))
      throw Typeerror(List("replace_seq called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(repllist)+" (static vs dynamic)"))
    val vars = this.vars
    val (varl1, repll1)= Filter2((x : Xov, rx: Xov) => x != rx || !vars.contains(x),varlist, repllist)
    if(!Primitive.disjoint_eq(Primitive.detdifference_eq(repll1, varl1), vars)) {
    val farg1 = Prettyprint.pp(Primitive.detintersection_eq(Primitive.detdifference_eq(repll1, varl1), vars))
    throw Typeerror(List("replace called with non-new variables "+farg1+" in repllist")) }
   repl_seq_test(varl1, repll1, tracep)
  }
  
  /**
   * Like replace_seq without the checks: clashing replacement variables are renamed instead of
   * rejected. Their fresh names avoid both the sequent's variables and repll1.
   */
  def repl_adjust(varlist : List[Xov], repllist : List[Xov], tracep : Boolean) : Seq = {
    val vars = this.vars
    val (varl1, repll1)= Filter2((x : Xov, rx: Xov) => x != rx || !vars.contains(x),varlist, repllist)
    val critvars = Primitive.detintersection_eq(Primitive.detdifference_eq(repll1, varl1), vars)
    val pats = vars:::repll1
    val newvars = DefNewSig.new_xov_list(critvars, pats, pats,true)
    repl_seq_test(critvars:::varl1,newvars:::repll1,tracep)
  }
  
}
