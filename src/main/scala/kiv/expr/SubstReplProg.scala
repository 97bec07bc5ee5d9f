/*
 * Renames and substitutes variables throughout a program tree. repl maps variables to variables,
 * while substflex and tlsubs map variables to expressions. Each walks every program constructor
 * and hands the contained expressions, assignments, handlers, match cases and declarations to the
 * same operation. The binders AnyLet, AnyChoose and Forall rename their bound variables to names
 * from DefNewSig.new_xov_list wherever a bound variable would capture or clash, then push the
 * adjusted lists into the body. Most cases return this when every part comes back as the same
 * object, so unchanged subtrees stay shared. tlsubst_prog, substflex_dlprog and repl_adjust check
 * or prepare their arguments before delegating.
 */
package kiv.expr

import kiv.instantiation._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.signature._
import kivbasic.util._
import kivbasic.util.Basicfuns._
import kivbasic.util.Primitive._
import SubstRepl._
import FormulaFct._
import FormulaPattern._
import kivbasic.util.ListFct._

trait SubstReplProg { self: Prog =>
  
  /**
   * An empty varlist returns this without walking the tree.
   */
  def repl_test(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Prog =
    if(varlist.isEmpty) this
    else repl(varlist, repllist, trp)


  /**
   * Renames only the assigned variables of assignlist1, via repl_assignvar. If smapcar yields the
   * same list object, this is returned unchanged.
   */
  def repl_parasg1vars(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Prog = {
    val rassignlist = smapcar((assign : Assign) => assign.repl_assignvar(varlist, repllist, trp),assignlist1)
    if(assignlist1 eq rassignlist) this
    else {
      // Renaming can merge two targets: x := 1, y := 2 under x -> y would give y := 1, y := 2. A
      // parallel assignment must not assign one variable twice, so this raises Typeerror.
      if(has_duplicates(rassignlist.map(_.vari))) throw Typeerror(List("Internal error: repl_parasgvars resulted in duplicate assigned vars"))
      Parasg1(rassignlist)
    }
  } 
 
  
  /**
   * Replaces each variable of varlist by the variable at the same position in repllist, and passes
   * trp unchanged to the nested calls. Precall raises Typeerror. Throw0, Skip, Abort and Pblocked
   * come back as they are.
   */
  def repl(varlist : List[Xov], repllist : List[Xov], trp : Boolean) : Prog = this match {
    case Parasg1(assignlist) =>
      val rassignlist = smapcar((assign : Assign) => assign.repl(varlist, repllist, trp),assignlist)
      if(assignlist eq rassignlist) this
      else {
        if(has_duplicates(rassignlist.map(_.vari))) throw Typeerror(List("Internal error: replacement resulted in duplicate assigned vars"))
        Parasg1(rassignlist)
      }         
    // The rebuild goes through the instance's own BinaryProg method, so one case covers every
    // binary form. No eq test is made here, and the same holds for AnyIf, AnyWhile and UnaryProg.
    case pca : BinaryProg =>
      val rprg1 = pca.prog1.repl(varlist, repllist, trp)       
      val rprg2 = pca.prog2.repl(varlist, repllist, trp)
      pca.BinaryProg(rprg1, rprg2)
  
    case ifa : AnyIf =>
      val sbx = ifa.bxp.repl(varlist, repllist, trp)
      val rprg1 = ifa.prog1.repl(varlist, repllist, trp) 
      // A missing else branch stays None, because Option.map does nothing on None.
      val roptprg2 = ifa.optprog2.map(_.repl(varlist, repllist, trp))
      ifa.AnyIf(sbx, rprg1, roptprg2)

    case TryCatch(prog2, handlers) =>
      val rprg1 = prog2.repl(varlist, repllist, trp)
      val rhandlers = smapcar((h : ExceptionHandler) => h.repl(varlist, repllist, trp),  handlers)
      if((prog2 eq rprg1) && (handlers eq rhandlers)) this
      else TryCatch(rprg1, rhandlers)

    case MatchProg(matchvar, matchcases) =>
      // The match subject must stay an Xov, so repl_xov is used rather than the general repl.
      val rmatchvar = matchvar.repl_xov(varlist, repllist)
      val rmatchcases = smapcar((c : MatchCase) => c.repl(varlist, repllist, trp),  matchcases)
      if((matchvar eq rmatchvar) && (matchcases eq rmatchcases)) this
      else MatchProg(rmatchvar, rmatchcases)
 
    // A throw is returned as is; its arguments are not renamed.
    case Throw0(_, _) => this
    
    case wha : AnyWhile =>
      val sbx = wha.bxp.repl(varlist, repllist, trp)
      val rprg = wha.prog.repl(varlist, repllist, trp) 
      wha.AnyWhile(sbx, rprg)
  
    case Loop(prog2, cxp) =>
      val rprg = prog2.repl(varlist, repllist, trp)
      val scx = cxp.repl(varlist, repllist, trp)
      if((prog2 eq rprg) && (cxp eq scx)) this
      else Loop(rprg, scx)
  
    case Call(proc1, apl1) =>
      // All three parameter groups are renamed here. substflex, by contrast, touches only the
      // value parameters.
      val (valpars, varpars, outpars) = (apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      val rvalpars = smapcar((term : PExpr) => term.repl(varlist, repllist, trp),valpars)
      val rvarpars = smapcar((vari : Expr) => vari.repl(varlist, repllist, trp),varpars)
      val routpars = smapcar((vari : Expr) => vari.repl(varlist, repllist, trp),outpars)
      if((valpars eq rvalpars) && (varpars eq rvarpars) && (outpars eq routpars)) this
      else Call(proc1, Apl(rvalpars, rvarpars, routpars))
  
    case Bcall(proc1, apl1, cxp) =>
      val (valpars, varpars, outpars) = (apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      val scxp = cxp.repl(varlist, repllist, trp)
      val svalpars = smapcar((term : PExpr) => term.repl(varlist, repllist, trp),valpars)
      val svarpars = smapcar((vari : Expr) => vari.repl(varlist, repllist, trp),varpars)
      val soutpars = smapcar((vari : Expr) => vari.repl(varlist, repllist, trp),outpars)
      if((cxp eq scxp) && (valpars eq svalpars) && (varpars eq svarpars) && (outpars eq soutpars)) this
      else Bcall(proc1, Apl(svalpars, svarpars, soutpars), scxp)
  
    // Let binder. Pairs for the declared variables are first removed, leaving replvs -> replts.
    // pats1 is the body's other variables plus every replacement target. new_xov_list then
    // proposes a name for each declared variable, and Filter2 keeps only the pairs whose name
    // changed. That leaves critvars1, the declared variables that would capture a target, and
    // newvars1, their new names.
    case lta : AnyLet =>
      val (vdl, prog2) = (lta.vdl, lta.prog)
      val varsvdlvars = vdl.map(_.vari)
      val (replvs, replts) = remove_substs_for_vars(varlist, repllist, varsvdlvars)
      val pats1 =  detunion_eq(detdifference_eq(prog2.vars, varsvdlvars), replts)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(varsvdlvars, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), varsvdlvars, newvars0)

      // Initial terms receive the caller's lists in full. rvdl2 then renames the declared
      // variables themselves.
      val rvdl1 = smapcar((vdecl : Vdecl) => vdecl.repl_vdeclterm(varlist, repllist, trp),vdl)
      val rvdl2 = smapcar((vdecl : Vdecl) => vdecl match {
        case Vardecl(v,term) => 
          val rvr = vdecl.vari.repl_xov(critvars1, newvars1)
          if(vdecl.vari eq rvr) vdecl
          else Vardecl(rvr,term)
        case Rvardecl(_) =>
          val rvr = vdecl.vari.repl_xov(critvars1, newvars1)
          if(vdecl.vari eq rvr) vdecl
          else Rvardecl(rvr)}, rvdl1)
      if(has_duplicates(rvdl1.map(_.vari))) throw Typeerror(List("Internal error: replacement resulted in duplicate vars in variable declarations"))
      // Renaming and the remaining replacement go into the body in one call. For example, let x =
      // 0 in y := x under y -> x: x is a target, so x gets a fresh x1 and the body receives [x, y]
      // -> [x1, x]. The result is let x1 = 0 in x := x1.
      val rprg = prog2.repl_test(critvars1:::replvs, newvars1:::replts, trp)
      lta.AnyLet(rvdl2, rprg)
  
    case Skip => this
    case Abort => this
  
    // choosevl binds in simplebxp and prog only. prog2 sits outside the binder, so it gets the
    // caller's lists. The names to avoid are the free variables of condition and body, prog2's
    // variables, and the targets.
    case ch : AnyChoose =>
      val (vl, bx, prog2, prog21) = (ch.choosevl, ch.simplebxp, ch.prog, ch.prog2)
      val (repl1vs, repl1ts) = remove_substs_for_vars(varlist, repllist, vl)
      val fvarsbody = detunion_eq(detdifference_eq(bx.vrs(prog2.vars),vl),prog21.vars) 
      val pats1 = detunion_eq(fvarsbody, repl1ts)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(vl, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), vl, newvars0)
  
      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val rbx = bx.repl_test(critvars1:::repl1vs, newvars1:::repl1ts,trp)        
      val rprg = prog2.repl_test(critvars1:::repl1vs, newvars1:::repl1ts, trp)
      val rprg2 = prog21.repl_test(varlist, repllist, trp)
      ch.AnyChoose(rvl, rbx, rprg, rprg2)
      
    // The condition and body are renamed with trp false, whatever flag the caller passed.
    case Forall(vl,bx,prog2,orgf) =>
      val varsbody = bx.vrs(prog2.vars)
      val (repl1vs, repl1ts) = remove_substs_for_vars(varlist, repllist, vl)
      val pats1 =  detunion_eq(detdifference_eq(varsbody, vl), repl1ts)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(vl, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), vl, newvars0)

      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val rbx = bx.repl_test(critvars1:::repl1vs, newvars1:::repl1ts, false)
      val rprg = prog2.repl_test(critvars1:::repl1vs, newvars1:::repl1ts, false)
      if((vl eq rvl) && (bx eq rbx) && (prog2 eq rprg)) this
      else Forall(rvl, rbx, rprg, orgf)
  
    case Pblocked => this
  
    case spa : UnaryProg =>
      val rprg = spa.prog.repl(varlist, repllist, trp)
      spa.UnaryProg(rprg)
  
    // The two labels are renamed like the branches. fair and precedence1 are carried over.
    case IntPar(lbl1, prog11, lbl2, prog21, fair, precedence1) =>
      val rlb1 = lbl1.repl(varlist, repllist, trp)
      val rprg1 = prog11.repl(varlist, repllist, trp)
      val rlb2 = lbl2.repl(varlist, repllist, trp)
      val rprg2 = prog21.repl(varlist, repllist, trp)
      if((lbl1 eq rlb1) && (prog11 eq rprg1) && (lbl2 eq rlb2) && (prog21 eq rprg2)) this
      else IntPar(rlb1, rprg1, rlb2, rprg2, fair, precedence1)
  
    case Await(bx) =>
      val sbx = bx.repl(varlist, repllist, trp)
      if(bx eq sbx) this else Await(sbx)
  
    case Atomic(movertype, bxp, prog2) =>
      val rbxp = bxp.repl(varlist, repllist, trp)
      val rprg = prog2.repl(varlist, repllist, trp)
      if((rbxp eq bxp) && (prog2 eq rprg)) this else Atomic(movertype, rbxp, rprg)

    case Exprprog(fma) =>
      val rfm = fma.repl(varlist, repllist, trp)
      if(fma eq rfm) this else Exprprog(rfm)
      
    case Precall(_, _) => throw Typeerror(List("repl called on precall"))
    
    // Option.map always allocates a new Some, so the options are compared through orNull, and two
    // Nones give null eq null. Assertions go through smapcar, so they keep identity.
    case Annotated(optlabel, optaction,al,optprog) =>
      val ract = optaction.map(_.repl(varlist,repllist,trp))
      val rprog = optprog.map(_.repl(varlist,repllist,trp))
      val ral =  smapcar((a: Assertion) => a.repl(varlist,repllist,trp),al)
      if((ral eq al) && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Annotated(optlabel, ract, ral, rprog)

    case Labeled3(label, proc1, optaction, substlist1, optprog) =>
      val ract = optaction.map(_.repl(varlist,repllist,trp))
      val rprog = optprog.map(_.repl(varlist,repllist,trp))
      // The Substlist is rebuilt every time, so it is compared with ==. Its variables stay and
      // only its terms are renamed.
      val sslist =  Substlist(substlist1.suvarlist, substlist1.sutermlist.map(_.repl(varlist,repllist,trp)))
      if(sslist == substlist1  && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Labeled3(label, proc1, ract, sslist, rprog)      

    case ReturnProg0(retlabel, retexpr, ty) =>
      val rexp = retexpr.map(p => p.repl(varlist,repllist,trp))
      if(retexpr.orNull eq rexp.orNull) this else ReturnProg0(retlabel,rexp,ty)
      
    case ReturnAsg(optXov,body) =>
      // The optional return variable is renamed too. The rebuilt Option is compared with ==.
      val roptXov = optXov.map(v => v.repl_xov(varlist,repllist))
      val rbody = body.repl(varlist,repllist,trp)      
      if((body eq rbody) && optXov == roptXov) this else ReturnAsg(roptXov,rbody)      
  }


  /**
   * Substitutes termlist for varlist. A match subject or a binder variable may not become a
   * non-variable, so only term positions change. Expression parts outside programs use subst(...,
   * true, false): loop conditions, labels, Await, Exprprog and annotation actions.
   */
  def substflex(varlist : List[Xov], termlist : List[Expr]) : Prog = this match {
    // Only the right-hand sides are substituted; the assigned variables stay.
    case Parasg1(assignlist) =>
      val rassignlist = smapcar((assign : Assign) => assign.substflex_assignterm(varlist, termlist),assignlist)
      if(assignlist eq rassignlist) this
      else {
        if(has_duplicates(rassignlist.map(_.vari))) throw Typeerror(List("Internal error: replacement resulted in duplicate assigned vars"))
        Parasg1(rassignlist)
      }         
    case pca : BinaryProg =>
      val rprg1 = pca.prog1.substflex(varlist, termlist)
      val rprg2 = pca.prog2.substflex(varlist, termlist)
      pca.BinaryProg(rprg1, rprg2)
  
    case ifa : AnyIf =>
      val sbx = ifa.bxp.substflex(varlist, termlist)
      val rprg1 = ifa.prog1.substflex(varlist, termlist) 
      val roptprg2 = ifa.optprog2.map(_.substflex(varlist, termlist))
      ifa.AnyIf(sbx, rprg1, roptprg2)

    case TryCatch(prog2, handlers) =>
      val rprg1 = prog2.substflex(varlist, termlist)
      val rhandlers = smapcar((h : ExceptionHandler) => h.substflex(varlist, termlist),  handlers)
      if((prog2 eq rprg1) && (handlers eq rhandlers)) this
      else TryCatch(rprg1, rhandlers)

    case MatchProg(matchvar, matchcases) =>
      val smatchvar = matchvar.substflex(varlist, termlist)
      // The subject must still be a variable after substitution, otherwise Typeerror is raised.
      // The later cast relies on this check.
      if(!smatchvar.xovp) throw Typeerror(List("tlsubst(sel?=F) substitutes pattern matched variable to non-var "+Prettyprint.pp(smatchvar)))
      val rmatchcases = smapcar((c : MatchCase) => c.substflex(varlist, termlist),  matchcases)
      if((matchvar eq smatchvar) && (matchcases eq rmatchcases)) this
      else MatchProg(smatchvar.asInstanceOf[Xov], rmatchcases)
        
    case Throw0(_, _) => this
    
    case wha : AnyWhile =>
      val sbx = wha.bxp.substflex(varlist, termlist)
      val rprg = wha.prog.substflex(varlist, termlist) 
      wha.AnyWhile(sbx, rprg)
  
    case Loop(prog2, cxp) =>
      val rprg = prog2.substflex(varlist, termlist)
      val scx = cxp.subst(varlist, termlist,true,false)
      if((prog2 eq rprg) && (cxp eq scx)) this
      else Loop(rprg, scx)
  
    case Call(proc1, apl1) =>
      val (valpars, varpars, outpars) = (apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      // Only value parameters change. Var and out parameters are kept as written.
      val rvalpars = smapcar((term : PExpr) => term.substflex(varlist, termlist),valpars)
      if(valpars eq rvalpars) this
      else Call(proc1, Apl(rvalpars, varpars, outpars))
  
    case Bcall(proc1, apl1, cxp) =>
      // the condition is put in front so that a change of it is noticed as well
      val (valpars, varpars, outpars) = (cxp :: apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      val svalpars = smapcar((term : PExpr) => term.substflex(varlist, termlist),valpars)
      val scxp = cxp.subst(varlist, termlist,true,false)
      // cxp is the head of valpars, so this eq test also notices a changed condition. tail drops
      // it again, and the condition actually stored is scxp.
      if(valpars eq svalpars) this
      else Bcall(proc1, Apl(svalpars.tail, varpars, outpars), scxp)
  
    // critvars0 holds the declared variables that occur in some substituted term. These are
    // renamed away from declared and body variables before substituting, so inserted terms are not
    // captured. For example, let x = 0 in z := y under y -> x + 1: x is renamed to x1, giving let
    // x1 = 0 in z := x + 1.
    case lta : AnyLet =>
      val (vdl, prog2) = (lta.vdl, lta.prog)
      val varsvdlvars = vdl.map(_.vari)
      val critvars0 = detintersection_eq(varsvdlvars, termlist.flatMap(_.vars))
      val pats1 =  detunion_eq(varsvdlvars, prog2.vars)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      // Each declaration first gets its variable renamed, then its initial term substituted.
      val rvdl = smapcar((vdecl : Vdecl) => vdecl.repl_vdeclvar(critvars1, newvars1,true).substflex_vdeclterm(varlist, termlist),vdl)
      val rprg = prog2.repl_test(critvars1, newvars1,true).substflex(varlist, termlist)
      lta.AnyLet(rvdl, rprg)
  
    case Skip => this
    case Abort => this
  
    // Same scheme as AnyLet, applied to vl. prog2 is outside the binder and is substituted without
    // renaming.
    case ch : AnyChoose =>
      val (vl, bx, prog2, prog21) = (ch.vl, ch.simplebxp, ch.prog, ch.prog2)
      val critvars0 = detintersection_eq(vl, termlist.flatMap(_.vars))
      val pats1 = detunion_eq(vl, prog2.vars)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val rbx = bx.repl_test(critvars1, newvars1, true).subst(varlist, termlist, true, false)
      val rprg = prog2.repl_test(critvars1, newvars1, true).substflex(varlist, termlist)
      val rprg2 = prog21.substflex(varlist, termlist)
      ch.AnyChoose(rvl, rbx, rprg, rprg2)

    // Same renaming-then-substitution as AnyChoose. Here the eq tests can return this.
    case Forall(vl,bx,prog2,orgf) =>
      val critvars0 = detintersection_eq(vl, termlist.flatMap(_.vars))
      val pats1 = detunion_eq(vl, prog2.vars)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val rbx = bx.repl_test(critvars1, newvars1, true).subst(varlist, termlist, true, false)
      val rprg = prog2.repl_test(critvars1, newvars1, true).substflex(varlist, termlist)
      if((vl eq rvl) && (bx eq rbx) && (prog2 eq rprg)) this
      else Forall(rvl, rbx, rprg, orgf)

    case Pblocked => this
  
    case u : UnaryProg =>
      val rprg = u.prog.substflex(varlist, termlist)
      u.UnaryProg(rprg)
  
    case IntPar(lbl1, prog11, lbl2, prog21, fair, precedence1) =>
      val rlb1 = lbl1.subst(varlist, termlist,true,false)
      val rprg1 = prog11.substflex(varlist, termlist)
      val rlb2 = lbl2.subst(varlist, termlist,true,false)
      val rprg2 = prog21.substflex(varlist, termlist)
      if((lbl1 eq rlb1) && (prog11 eq rprg1) && (lbl2 eq rlb2) && (prog21 eq rprg2)) this
      else IntPar(rlb1, rprg1, rlb2, rprg2, fair, precedence1)
  
    case Await(bx) =>
      val sbx = bx.subst(varlist, termlist,true,false)
      if(bx eq sbx) this else Await(sbx)
  
    case Atomic(movertype, bxp, prog2) =>
      val rbxp = bxp.subst(varlist, termlist,true,false)
      val rprg = prog2.substflex(varlist, termlist)
      if((rbxp eq bxp) && (prog2 eq rprg)) this else Atomic(movertype, rbxp, rprg)

    case Exprprog(fma) =>
      val rfm = fma.subst(varlist, termlist,true,false)
      if(fma eq rfm) this else Exprprog(rfm)
      
    case Precall(_, _) => throw Typeerror(List("repl called on precall"))
    
    case Annotated(optlabel, optaction,al,optprog) =>
      val ract = optaction.map(_.subst(varlist, termlist,true,false))
      val rprog = optprog.map(_.substflex(varlist, termlist))
      val ral =  smapcar((a: Assertion) => a.subst_assertion(varlist, termlist,true,false),al)
      if((ral eq al) && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Annotated(optlabel, ract, ral, rprog)

    case Labeled3(label, proc1, optaction, substlist1, optprog) =>
      val ract = optaction.map(_.subst(varlist, termlist,true,false))
      val rprog = optprog.map(_.substflex(varlist, termlist))
      val sslist =  Substlist(substlist1.suvarlist, substlist1.sutermlist.map(_.subst(varlist, termlist,true,false)))
      if(sslist == substlist1  && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Labeled3(label, proc1, ract, sslist, rprog)      

    case ReturnProg0(retlabel, optretexpr, ty) =>
      val optrexp = optretexpr.map(_.substflex(varlist,termlist))
      if(optretexpr.orNull eq optrexp.orNull) this else ReturnProg0(retlabel,optrexp,ty)
      
    // Only the body is substituted; optXov is kept.
    case ReturnAsg(optXov,body) =>
      val rbody = body.substflex(varlist,termlist)
      if(body eq rbody) this else ReturnAsg(optXov,rbody)      
  }


  /**
   * Substitution for an Exprprog's formula fma. With selp, split_accessforms splits the lists into
   * two pairs. The first pair is substituted directly. The second pair is kept as equations under
   * Alw, conjoined with the substituted formula, and its variables are then bound by Ex. Without
   * selp, this is plain subst_expr. It returns this only when the result is fma itself.
   */
  def tlsubs_exprprog(vs : List[Xov], varlist : List[Xov], terlist : List[Expr], selp : Boolean) : Prog = {
    val robj1 = if (selp) {
      val ((vvvs, vvrvs), (vavs, vats)) = split_accessforms(varlist, terlist)
      // Three kinds of equation: each vs variable's primed form equals itself, each variable of
      // the second pair equals its term, and shift_var_term on the primed variable yields one more
      // equation per pair.
      val unvalweqs = vs.map(vr => Eq(Prime(vr), vr))
      val optalweqs = Map2((vr : Xov, tm : Expr) => Eq(vr, tm), vavs, vats)
      val pvareqs = Map2((fu : Expr, x : Xov) => {val (resvs,rests) = fu.shift_var_term(Prime(x)); Eq(Prime(resvs), rests)}, vats, vavs)
      val alweqs = unvalweqs:::optalweqs:::pvareqs 
      val sobj1 = fma.subst_expr_test(vvvs,vvrvs, true, false)
      val sobj3 = if (alweqs.isEmpty) sobj1 else {
        Con(Alw(mkrawconjunction(alweqs)), sobj1)
      }
      // Ex is added only when the second pair is non-empty, so a purely first-pair substitution
      // adds no quantifier.
      if (vavs.nonEmpty) Ex(vavs, sobj3) else sobj3
    } else fma.subst_expr(varlist, terlist, true, false)
    if(fma eq robj1) this else Exprprog(robj1)    
  }

  
  
  /**
   * Substitution driven by vs and selp. Program parts use tlsubs, and expression-only parts use
   * subst_expr(..., true, false). Exprprog is handed to tlsubs_exprprog, and Precall raises
   * Typeerror.
   */
  def tlsubs(vs : List[Xov], varlist : List[Xov], terlist : List[Expr], selp : Boolean) : Prog = this match {
    /* Standard substitution */
     
    case Parasg1(assignlist) =>      
      // tlsubs_assignlist receives the program's variables and returns the rewritten assignments
      // plus any variables it introduced. If there are such variables, they are bound by a Choose
      // with condition true_op and Abort as its alternative. The list is rebuilt, so it is
      // compared with ==.
      val parasgvs = vrs_parasg1(Nil)
      val (sassigns1, newvs1) = SubstRepl.tlsubs_assignlist(assignlist, vs, varlist, terlist, parasgvs, Nil, Nil, selp)
      if(assignlist == sassigns1 && newvs1.isEmpty) this
      else if(newvs1.isEmpty) Parasg1(sassigns1)
      else Choose(newvs1, GlobalSig.true_op, Parasg1(sassigns1), Abort)

    case bcc : BinaryProg => 
      val rprg1 = bcc.prog1.tlsubs(vs, varlist, terlist, selp)
      val rprg2 = bcc.prog2.tlsubs(vs, varlist, terlist, selp)
      bcc.BinaryProg(rprg1, rprg2)

    case iff : AnyIf =>
      val (robj1, robj2, roptobj3) = 
        (iff.bxp.tlsubs(vs, varlist, terlist, selp), iff.prog1.tlsubs(vs, varlist, terlist, selp),
         iff.optprog2.map(x => x.tlsubs(vs, varlist, terlist, selp)))
      iff.AnyIf(robj1, robj2, roptobj3)
 
    case TryCatch(prog1, handlers) =>
      val robj = prog1.tlsubs(vs, varlist, terlist, selp)
      val hanr = smapcar((h : ExceptionHandler) => h.tlsubs(vs, varlist, terlist, selp),handlers)
      if ((prog1 eq robj) && (handlers eq hanr)) this else TryCatch(robj, hanr)

    case MatchProg(matchvar, matchcases) =>
      // subst_xov must give a variable; otherwise Typeerror is raised before the cast.
      val smatchvar = matchvar.subst_xov(varlist, terlist)
      if(!smatchvar.xovp) throw Typeerror(List("tlsubst(sel?=F) substitutes pattern matched variable to non-var "+Prettyprint.pp(smatchvar)))
      val rmatchcases = smapcar((c : MatchCase) => c.tlsubs(vs, varlist, terlist, selp),  matchcases)
      if((matchvar eq smatchvar) && (matchcases eq rmatchcases)) this
      else MatchProg(smatchvar.asInstanceOf[Xov], rmatchcases)
    
    case Throw0(_,_) => this
   
    case iff : AnyWhile =>
      val (rbxp, rprg) = (iff.bxp.tlsubs(vs, varlist, terlist, selp),iff.prog.tlsubs(vs, varlist, terlist, selp))
      iff.AnyWhile(rbxp, rprg)
 
    case Loop(prog1,cxp) =>
      val robj1 = prog1.tlsubs(vs, varlist, terlist, selp)
      val robj2 = cxp.subst_expr(varlist, terlist, true, false)
      if((prog1 eq robj1) && (cxp eq robj2)) this else Loop(robj1,robj2)

    /* Call or BCall: substitute in each term in the parameter list recursively */
    case Call(proc1,apl1) =>
      val (avalparams, avarparams, aoutparams) = (apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      // Value parameters go through tlsubs, var and out parameters through subst_expr.
      val savalparams = smapcar((vlp : PExpr) => vlp.tlsubs(vs, varlist, terlist, selp),avalparams)
      val savarparams = smapcar((vrp : Expr) => vrp.subst_expr(varlist, terlist, true, false),avarparams)
      val saoutparams = smapcar((vrp : Expr) => vrp.subst_expr(varlist, terlist, true, false),aoutparams)
      if((avalparams eq savalparams) && (avarparams eq savarparams) && (aoutparams eq saoutparams)) this
      else Call(proc1,ProgConstrs.mkapl(savalparams,savarparams,saoutparams))

    case Bcall(proc1, apl1, cxp) =>
      val (avalparams, avarparams, aoutparams) = (apl1.avalueparams, apl1.avarparams, apl1.aoutparams)
      val savalparams = smapcar((vlp : PExpr) => vlp.tlsubs(vs, varlist, terlist, selp),avalparams)
      val savarparams = smapcar((vrp : Expr) => vrp.subst_expr(varlist, terlist, true, false),avarparams)
      val saoutparams = smapcar((vrp : Expr) => vrp.subst_expr(varlist, terlist, true, false),aoutparams)
      val scx = cxp.subst_expr(varlist, terlist, true, false)
      if((avalparams eq savalparams) && (avarparams eq savarparams) && (aoutparams eq saoutparams) && (cxp eq scx)) this
      else Bcall(proc1,ProgConstrs.mkapl(savalparams,savarparams,saoutparams), scx)

    // Every declared variable is a renaming candidate. Names to avoid are the program's variables
    // plus the variables of the remaining terms. Names forbidden also include the remaining
    // substituted variables, since the body is renamed first and then substituted. A fresh name
    // equal to a substituted variable would therefore be substituted again.
    case lta : AnyLet =>
      val (vdecls, prog1) = (lta.vdl, lta.prog)
      val dvs = vdecls.map(_.vari)
      val rsub = remove_substs_for_vars(varlist, terlist, dvs)
      val rsub_tvs = (rsub._2.foldLeft(List[Xov]())((vars, te) => te.vrs(vars)))
      val critvars0 = dvs
      val pats1 = vrs(rsub_tvs)
      val forbs1 = detunion_eq(pats1, rsub._1) 
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      // Declared variables are renamed with trp false. Initial terms get the caller's full
      // substitution.
      val nvdecls = smapcar((vd : Vdecl) => vd.repl_vdeclvar(critvars1, newvars1,false).tlsubs_vdeclterm(vs,varlist,terlist,selp),vdecls)
      val sobj2 = prog1.repl(critvars1,newvars1,true).tlsubs(vs,rsub._1,rsub._2,selp)
      lta.AnyLet(nvdecls, sobj2)

    case Skip => this
    case Abort => this

    // Renaming and substitution go into a single list pair, varli1:::critvars1 ->
    // terli1:::newvars1, applied once. varli1 is forbidden as a fresh name for the same reason as
    // in AnyLet. prog2 gets the caller's lists.
    case cho : AnyChoose =>
      val (vl, bx, prog1, prog2) = (cho.choosevl, cho.simplebxp, cho.prog, cho.prog2)
      val (varli1, terli1) = remove_substs_for_vars(varlist, terlist, vl)
      val freeterli = Vars.vars_exprlist(terli1)
      val critvars0 = vl
      val pats1 =  detunion_eq(vars, freeterli)
      val forbs1 =  detunion_eq(pats1, varli1)
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val sbx = bx.subst_expr(varli1:::critvars1,terli1:::newvars1,true,false)
      val sobj1 = prog1.tlsubs(vs,varli1:::critvars1,terli1:::newvars1,selp)
      val sobj2 = prog2.tlsubs(vs,varlist,terlist,selp)
      cho.AnyChoose(rvl,sbx,sobj1,sobj2)
      
    // Same as AnyChoose, except that the names to avoid are the body's free variables minus vl,
    // plus the term variables.
    case Forall(vl,bx,prog1,orgf) =>
      
      val (varli1, terli1) = remove_substs_for_vars(varlist, terlist, vl)
      val freeterli = Vars.vars_exprlist(terli1)
      val critvars0 = vl
      val varsbody = bx.vrs(prog1.vars)
      val pats1 =  detunion_eq(detdifference_eq(varsbody, vl), freeterli)
      val forbs1 = pats1 
      val newvars0 = DefNewSig.new_xov_list(critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = Filter2((_ : Xov) != (_ : Xov), critvars0, newvars0)

      val rvl = smapcar((vari : Xov) => vari.repl_xov(critvars1, newvars1),vl)
      val sbx = bx.subst_expr(varli1:::critvars1,terli1:::newvars1,true,false)
      val sobj1 = prog1.tlsubs(vs,varli1:::critvars1,terli1:::newvars1,selp)
      if ((bx eq sbx) && (vl eq rvl) && (prog1 eq sobj1)) this else Forall(rvl, sbx, sobj1,orgf)
      
    case Pblocked => this
    case u : UnaryProg => u.UnaryProg(u.prog.tlsubs(vs, varlist, terlist, selp))

    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence1) =>
      val (robj1, robj2, robj3, robj4) = (lbl1.subst_expr(varlist, terlist,true,false), prog1.tlsubs(vs, varlist, terlist, selp),
                                          lbl2.subst_expr(varlist, terlist,true,false), prog2.tlsubs(vs, varlist, terlist, selp))
      if ((lbl1 eq robj1) && (prog1 eq robj2) && (lbl2 eq robj3) && (prog2 eq robj4)) this
      else IntPar(robj1, robj2, robj3, robj4, fair, precedence1)

    case Await(bx) =>
      val rbx = bx.subst_expr(varlist, terlist,true,false)
      if (bx eq rbx) this else Await(rbx)

    case Atomic(movertype, bxp, prog1) =>
      val rbxp = bxp.subst_expr(varlist, terlist,true,false)
      val rprog = prog1.tlsubs(vs, varlist, terlist, selp)
      if ((bxp eq rbxp) && (rprog eq prog1)) this else Atomic(movertype, rbxp, rprog)

    case Exprprog(_) => self.tlsubs_exprprog(vs, varlist, terlist, selp)
    case Precall(_, _) => throw Typeerror(List("tlsubst called on precall"))
    
    case Annotated(optlabel, optaction,al,optprog) =>
      val ract = optaction.map(_.subst_expr(varlist,terlist,true,false))
      val rprog = optprog.map(_.tlsubs(vs,varlist,terlist,selp))
      // Assertions are substituted without vs or selp.
      val ral = smapcar((a: Assertion) => a.tlsubs(varlist,terlist),al)
      if((ral eq al) && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Annotated(optlabel,ract,ral,rprog)      

    case Labeled3(label, proc1, optaction,substlist1, optprog) =>
      val ract = optaction.map(_.subst_expr(varlist,terlist,true,false))
      val rprog = optprog.map(_.tlsubs(vs,varlist,terlist,selp))
      val sslist = Substlist(substlist1.suvarlist, substlist1.sutermlist.map(_.subst_expr(varlist,terlist,true,false)))
      if((sslist == substlist1) && (rprog.orNull eq optprog.orNull) && (optaction.orNull eq ract.orNull)) this
      else Labeled3(label, proc1, ract,sslist,rprog)

    case ReturnProg0(retlabel, retexpr, ty) =>
      val rexp = retexpr.map(p => p.tlsubs(vs,varlist,terlist,selp))
      if(retexpr.orNull eq rexp.orNull) this else ReturnProg0(retlabel,rexp,ty)
      
    case ReturnAsg(optXov,body) =>
      val rbody = body.tlsubs(vs,varlist,terlist,selp)
      if(body eq rbody) this else ReturnAsg(optXov,rbody)      
  }


  /**
   * Requires every variable to be flexible, equal list lengths, identical (eq) types at each
   * position, and no duplicate variables. Each failure raises Typeerror before substflex_test
   * runs.
   */
  def substflex_dlprog(varlist: List[Xov], repllist : List[Expr]) : PExpr = {
    val unflexvars = varlist.filterNot(_.flexiblep)
    if(unflexvars.nonEmpty) throw Typeerror(List("replflex_dlprog called with non-flexible variables "+Prettyprint.pp(unflexvars)+" in varlist"))
    if(! (varlist.length == repllist.length  &&
          Forall2((vari : Xov, replter : Expr) => vari.typ eq replter.typ, varlist, repllist)  &&   
          !has_duplicates(varlist))) throw Typeerror(List("type error in replflex_dlprog"))
    self.substflex_test(varlist, repllist)
  }

  
  
  /**
   * Entry to tlsubs, which checks its arguments first. selp must be true. The lists must match in
   * length and type and have no duplicate variables. For each flexible variable, the term must
   * pass unprimedplfmap or have a flexible top function variable; static variables take any term.
   */
  def tlsubst_prog(vs : List[Xov], varlist : List[Xov], terlist : List[Expr], selp : Boolean) : Prog = {
    if (!selp) throw Typeerror(List("Error: tlsubst-prog-intern called with sel? = Nil"))
    if(!(varlist.length == terlist.length)) throw Typeerror(List("tlsubst-prog called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" of different length"))
    if(has_duplicates(varlist) ) throw Typeerror(List("tlsubst-prog called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" (duplicates in variables)"))
    if(!Forall2((vari : Xov, term : Expr) => vari.typ eq term.typ, varlist, terlist))
      throw Typeerror(List("tlsubst-prog called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" (incorrect types)"))
    if(!Forall2((x : Xov, y : Expr) => ! x.flexiblep || y.unprimedplfmap || orl(y.top_fctvar.flexiblep,false),varlist, terlist))
      throw Typeerror(List("tlsubst-prog called with "+Prettyprint.pp(varlist)+" and "+Prettyprint.pp(terlist)+" (unprimed access forms required for flexible variables)"))
    tlsubs(vs,varlist,terlist,selp)
  }
  
    
  /**
   * Prepares a renaming that cannot clash. Identity pairs for variables present in the program are
   * dropped. Replacement variables that already occur and are not themselves replaced are first
   * moved to fresh names. For example, with the program using x and y and x -> y, y is in critvars
   * and gets a fresh y1, and repl_test receives [y, x] -> [y1, y].
   */
  def repl_adjust(varlist : List[Xov], repllist : List[Xov], tracep : Boolean) : Prog = {
    val vars = self.vars
    val (varl1, repll1) = Filter2((x : Xov, rx: Xov) => x != rx || !vars.contains(x),varlist, repllist)
    val critvars = detintersection_eq(detdifference_eq(repll1, varl1), vars)
    val newvars = DefNewSig.new_xov_list(critvars,vars, vars, true)
    self.repl_test(critvars:::varl1, newvars:::repll1, tracep)
  }
}
