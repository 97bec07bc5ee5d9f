/*
 * Produces proof obligations for specifications and modules and stores them, together with axioms
 * and theorems, as lemma bases. For a module, gen_and_save_enrich_or_normal_conditions asks the
 * module for its conditions. save_as_lemma then merges them with the spec's lemmas through
 * unit_lemmainfos_module, unit_lemmainfos_spec and generate_conditions_of_spec before writing the
 * base. State modules get one theorem per operation rep, built by the immutable or the destructive
 * generator; the destructive one joins abstraction relations with a heap separation operator.
 * Instantiated specifications get termination, existence, congruence, uniformity, declaration,
 * Noetherian and mapped-axiom conditions, each built while the relevant signature is made current
 * with GlobalSig.withCurrentSig.
 */
package kiv.module

import kiv.expr.{All, Ap, Diae, Ex, ExceptionSpecification, Expr, ExprConstrs, Exprfuns, FormulaFct, FormulaPattern, InstOp, NumOp, Op, OpXovConstrs, TyAp, TyCo, Type, Variables, Varprogexpr, Xov}
import kiv.fileio.{Directory, LoadFct}
import kiv.gui.{BasicIO, DialogFct}
import kiv.kivstate.Options
import kiv.lemmabase
import kiv.lemmabase.{AddLemma, Lemmabase, Lemmainfo0, Speclemmabasefct}
import kiv.printer.Prettyprint
import kiv.prog.{Anydeclaration, Apl, Asg, Call, Fpl, MethodType, Parasg1, Proc, Procdecl, ProgConstrs, Static}
import kiv.prog.ProgConstrs.{mkapl, mkasg, mkcall, mkparasg1}
import kiv.project.{Devgraph, Unitname}
import kiv.proof.Seq
import kiv.signature.{Currentsig, DefNewSig, GlobalSig, Signature}
import kiv.spec.{ASMSpec4, ActualizedSpec5, ApplyMapping, AutomatonProofs2, AutomatonRefinement2, AutomatonSpec9, BasicSpec3, BasicdataSpec4, ComplexSpec4, DataASMReductionSpec6, DataASMRefinementSpec7, DataASMRenamingSpec, EnrGenspecConstrs, EnrichedSpec4, Gen, GenSpec4, GendataSpec5, InstantiatedSpec5, MappedSort, Mapping, OOSpec, Opmap, ReducedDataASMSpec, RenamedSpec5, RuleSpec5, Sigmap, Sortmap, Spec, Symmap, Theorem, TheoremList, Varmap}
import kivbasic.util.{ListFct, MoreStringFct, Primitive, Typeerror}
import kivbasic.util.Basicfuns.{fail, orl}
import kivbasic.util.Primitive._
import kivbasic.util.ScalaExtensions._
import kivbasic.util.StringFct.{concat, princ_num_to_string}

object GenerateConditions
{
  /**
   * Per-specification group of condition bases, consumed by flatten_vcs_specaxbases; the
   * flattening takes the head of specaxinstaxs, so each value needs at least one Instthmbase.
   */
  case class Specthmbase   (specaxname : String,specaxinstaxs : List[Instthmbase])
  /**
   * Theorems of one instance base; instaxname becomes a name prefix whenever its Specthmbase holds
   * more than one instance base.
   */
  case class Instthmbase   (instaxname : String,instaxaxioms : List[Theorem]);
  /**
   * Fresh variable of type ty that avoids specvars, with no further forbidden variables; the
   * induction axiom uses it for argument and conclusion variables.
   */
  def var_of_type(ty : Type,specvars : List[Xov]) =
    Variables.get_new_var_for_type(ty,false,specvars,Nil,true);
  /**
   * Reorders the triple of generate_conditions_of_spec, which arrives as (obligations, user
   * theorems, derived axioms), into (axioms, obligations, theorems), with all axiom lemmas of the
   * spec placed before the derived ones.
   */
  def unit_lemmainfos_spec(the_spec : Spec,dvg : Devgraph) : (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0]) =
  {
    val axioms = the_spec.get_all_axiom_linfos_spec(false);
    val (vcs,thms,axs_from_vcs) = generate_conditions_of_spec(the_spec,dvg);
    (axioms:::axs_from_vcs,vcs,thms)
  }
  /**
   * Module conditions always become obligation lemmas. A StateModule1 adds them after the
   * obligations of its module spec. Any other module contributes its implementation declarations
   * as axiom lemmas and no theorems.
   */
  def unit_lemmainfos_module(module : AnyModule,module_conds : List[Theorem],dvg : Devgraph) : (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0]) =
  {
    val modvcs = module_conds.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma))
    module match
    {
      case stmod : StateModule1 => 
        val (axs1,vcs1,thms1) = unit_lemmainfos_spec(stmod.modulespec,dvg)
        (axs1,vcs1:::modvcs,thms1)
      case _ => (module.implemspec.decllist.map(a_decl => AddLemma.create_new_decl_linfo(a_decl,lemmabase.Axiomlemma)),modvcs,Nil)
    }
  }
  /**
   * Loads theorems from the unit's sequents, giving the loader the axiom names, the obligation
   * plus theorem names, and the theorem names alone. Each loaded theorem is appended to the third
   * list as a user lemma; the first two lists pass through unchanged.
   */
  def add_sequents_theorems(optbase : Option[Lemmabase],csig : Currentsig,uname : Unitname,
                            dir : Directory,options : Options,dvg : Devgraph,lemmas : (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0])): (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0]) =
  {
    val (axs1,vcs1,thms1) = lemmas
    val seqthms = LoadFct.load_theorems_from_sequents_til_ok(optbase,csig,uname,dir,options,
                                                             dvg,axs1.map(_.lemmaname),(vcs1:::thms1).map(_.lemmaname),thms1.map(_.lemmaname))
    (axs1,vcs1,thms1:::seqthms.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)))
  }
  /**
   * Writes one lemma base holding the module's axioms, obligations and theorems. Names must be
   * unique over all three lists together, and this is checked before the lemma directory is
   * initialised and the lemmas are added. For example, an axiom and an obligation both named foo
   * report foo.
   */
  def save_as_lemma(module : AnyModule,all_conds : List[Theorem],dvg : Devgraph,directory : Directory,csig : Currentsig) : Lemmabase =
  {
    val (axs1,vcs1,thms1) = unit_lemmainfos_module(module,all_conds,dvg)
    DialogFct.write_status("Creating theorem base")
    val all = axs1:::vcs1:::thms1
    val duplemnas = get_duplicates(all.map(_.lemmaname))
    if (!duplemnas.isEmpty) BasicIO.print_error_fail("Computed lemmabase for the module has duplicate names: "+duplemnas.mkString(", "))
    val base = lemmabase.FileIOFuns.init_lemma_directory(directory)
    val base1 = base.add_some_linfos_fast_nocheck(all)
    base1.save_lemmas(Nil,csig)
  }
  /**
   * Shows a status message, runs the module's own condition generator, then saves; returns the
   * saved base paired with the implementation spec's declaration list.
   */
  def gen_and_save_enrich_or_normal_conditions(module : AnyModule,dvg : Devgraph,lem_dir : Directory,csig : Currentsig) =
  {
    DialogFct.write_status("Generating proof obligations ...")
    val all_conds = module.generate_conditions_anymodule(dvg)
    val all_decls = module.implemspec.decllist
    val base = save_as_lemma(module,all_conds,dvg,lem_dir,csig)
    (base,all_decls)
  }
  /**
   * Tail-recursive walk over nested bases with three cursors: vcs (rest of the current instance
   * base), restinstaxbases (rest of the current spec base) and restspecaxbases. onlyinstbasep is
   * fixed when a spec base is entered and is true iff it has exactly one instance base. Results
   * are prepended, so the output runs in reverse input order. E.g. spec S with bases I1=[a],
   * I2=[a] (different sequents) yields I1-a and I2-a, while a sole base I=[a,b] yields a and b.
   */
  @scala.annotation.tailrec
  def flatten_vcs_specaxbases_h(resvcs : List[Theorem],resvcnames : List[String],
        specaxna : String,instaxna : String,vcs : List[Theorem],onlyinstbasep : Boolean,
        restinstaxbases : List[Instthmbase],restspecaxbases : List[Specthmbase]) : List[Theorem] =
    // Once the current instance base is exhausted, the walk takes the next instance base, else the
    // next spec base, else finishes.
    if(vcs.isEmpty)
      if(restinstaxbases.isEmpty)
        if(restspecaxbases.isEmpty)
        {
          // A name clash can only survive when the spec-prefixed name is itself already taken;
          // such clashes are reported here and fail the whole flattening.
          val dups = get_duplicates(resvcnames);
          if(!dups.isEmpty) throw BasicIO.print_error_anyfail("Duplicate names "+Prettyprint.pp(dups)+" in flatten-vcs-specaxbases");
          resvcs
        }
        else
        {
          // A new spec base is entered with its first instance base as current; the remaining ones
          // wait in restinstaxbases.
          val specaxbase = restspecaxbases.head;
          val instaxbases = specaxbase.specaxinstaxs;
          val instaxbase = instaxbases.head;
          flatten_vcs_specaxbases_h(resvcs,resvcnames,specaxbase.specaxname,
                           instaxbase.instaxname,instaxbase.instaxaxioms,instaxbases.length==1,
                           instaxbases.tail,restspecaxbases.tail)
        }
      else flatten_vcs_specaxbases_h(resvcs,resvcnames,specaxna,
                                     restinstaxbases.head.instaxname,restinstaxbases.head.instaxaxioms,
                                     onlyinstbasep,restinstaxbases.tail,restspecaxbases)
    else
    { val vc = vcs.head;val thm = vc.theoremseq;
      // When the spec base has no other instance bases, the VC keeps its own name; otherwise the
      // instance name is prefixed, e.g. I1-a.
      val vcna0i = if(onlyinstbasep) vc.theoremname else instaxna+"-"+vc.theoremname
      // If that name is already used, the spec name goes in front as well, e.g. S-I1-a.
      val vcna = if(resvcnames.contains(vcna0i)) specaxna + "-" + vcna0i else vcna0i ;
      val newvc = Theorem(vcna,thm,Nil,vc.theoremcomment);
      // Duplicates are detected by sequent equality, not by name: a later VC with an identical
      // sequent is dropped, and its would-be name is not reserved.
      val presentp = resvcs.exists(_.theoremseq==thm);
      if(presentp)
      { val farg1 = find(_.theoremseq==thm,resvcs).theoremname;
        BasicIO.print_info("Warning:","Ignoring verification condition\n"+Prettyprint.pp(vc.theoremseq)+"\n"
        		         +"The VC would be named "+vcna+" and is a duplicate of VC with name "+farg1+"."+"\n"
                   +"Typically this warning originates from having the same axiom in two specifications."+"\n\n");
      }
      // Both accumulators change together, so resvcnames stays the list of names of resvcs.
      val newresvcs = if(presentp) resvcs else newvc::resvcs;
      val newresvcnames = if(presentp) resvcnames else vcna::resvcnames;
      flatten_vcs_specaxbases_h(newresvcs,newresvcnames,specaxna,instaxna,vcs.tail,onlyinstbasep,
                                restinstaxbases,restspecaxbases)
    }
  /**
   * Starts with no current VCs and no instance bases, so the first step enters the first spec
   * base; the empty names and the true flag are replaced before any use. An empty input returns
   * Nil.
   */
  def flatten_vcs_specaxbases(specaxbases : List[Specthmbase]) =
    flatten_vcs_specaxbases_h(Nil,Nil,"","",Nil,true,Nil,specaxbases)

  /**
   * Searches the import spec operations for an infix * of type (hb × hb) → hb, where hb is a
   * boolean predicate over one argument that CheckModule.isHeapType accepts; this is the operator
   * mksepap folds with. The first match wins. If there is none, a Typeerror naming heapType is
   * thrown.
   */
  private def get_sepop(heapType : Type, importspecops : List[Op]) : Op =
    importspecops.find(op => op.opsym.name == "*" && op.typ.funtypep && {
      val hb = op.typ.typ
      op.typ.typelist == List(hb,hb) && hb.funtypep && hb.typ == GlobalSig.bool_type &&
        (hb.typelist match {
          case List(ty) => CheckModule.isHeapType(ty)
          case _ => false
        })
    }).getOrElse(throw Typeerror("No separation operator found for " + Prettyprint.xpp(heapType)))

  /**
   * Builds the heap assertion by left-folding sepop over exprs with heappredvar appended last,
   * then applies it to heapexpr. E.g. exprs [p, q] give ((p * q) * h)(heap). Empty exprs give
   * h(heap), because the appended variable keeps the list non-empty.
   */
  private def mksepap(exprs : List[Expr], sepop : Op, heappredvar : Xov, heapexpr : Expr) : Expr = {
    val exprswithheappredvar = exprs :+ heappredvar
    val heapprop = exprswithheappredvar.tail.fold[Expr](exprswithheappredvar.head)({case (acc,expr) => ExprConstrs.mkopap(sepop,List(acc, expr))})
    ExprConstrs.mkap(heapprop,List(heapexpr))
  }

  /**
   * Used only for destructive modules: groups abstraction relations by their optional heap
   * expression. Each heap gets the first signature variable of type heaptype → bool in
   * varcommentlist as its predicate variable, and get throws if there is none. Relations without a
   * heap sit under the key None with no variable. Immutable modules get None.
   */
  private def get_heapstate_absrels_map(is_destructive : Boolean, statemod : StateModule1) : Option[Map[Option[Expr],(Option[Xov],List[AbstractionRelation])]] =
    if (is_destructive) {
      val optheapexprToAbsrellist = statemod.absrels.groupBy(_.optheap)
      Some(optheapexprToAbsrellist.map({case (optheapexpr, absrellist) =>
        val optheappredvar = optheapexpr.map(heapexpr =>
          {
            val heappredty = Type.mkfuntype(List(heapexpr.typ), GlobalSig.bool_type)
            statemod.modulespec.csignature.varcommentlist.find(_._1.typ == heappredty).get._1
          }
        )
        (optheapexpr, (optheappredvar, absrellist))
      }
      ))
    } else None

  // pseudo operations with illegal names, so that clone and free can be treated like normal operations
  private val freesym : Symbol = Symbol(" free")
  private val clonesym : Symbol = Symbol(" clone")

  /**
   * Pseudo operation of type ty → unit under the free symbol, so that a free procedure can be
   * handled as an operation rep.
   */
  private def illegalfreepseudoop(ty: Type): InstOp = {
    val freetype = Type.mkfuntype(List(ty),GlobalSig.unit_type)
    InstOp(OpXovConstrs.mkcachedop(freesym,freetype,0,None),freetype)
  }

  /**
   * Pseudo operation of type ty → ty under the clone symbol; the destructive generator treats an
   * application of it as its own argument.
   */
  private def illegalclonepseudoop(ty: Type) : InstOp = {
    val clonetype = Type.mkfuntype(List(ty),ty)
    InstOp(OpXovConstrs.mkcachedop(clonesym,clonetype,0,None),clonetype)
  }

  /**
   * Builds one theorem per operation rep, plus synthesized reps for equality, clone and free of
   * each abstraction relation. Destructiveness is decided from opprocreplist and selects the
   * generator. Import invariants that are literally true are filtered out before being handed on.
   * All conditions are built with the export-and-import union signature current.
   */
  def generate_conditions_statemodule(statemod : StateModule1) : List[Theorem] =
  {
    import statemod._;
    val is_destructive = CheckModule.is_destructive_statemodule(opprocreplist,None)
    val heapstate_absrels_map_opt = get_heapstate_absrels_map(is_destructive, statemod)
    // Interface procedure declarations of the import spec; their formal parameter lists supply the
    // concrete parameters of each condition.
    val interfacedecls = importspec.decllist.filter(_.isInterface).map(_.declprocdecl)
    // Duplicate-free union of both specs' variables; fresh variables are chosen to avoid these.
    val specvars = detunion_eq(exportspec.specvars,importspec.specvars)
    val expimpspec = EnrGenspecConstrs.mk_unionspec("",List(exportspec,importspec),"",true)

    // For each abstraction relation, builds an equality rep over the exported sort and, in the
    // destructive case, clone and free reps. a2 forbids a1, so the two equality arguments are
    // distinct variables.
    val eqclonefreereps = absrels.flatMap(absrel =>
    {
      val insteqtype = Type.mkfuntype(List(absrel.exportpolysort,absrel.exportpolysort),
                                      GlobalSig.bool_type)
      val insteqop = InstOp(GlobalSig.eq_rop,insteqtype)
      val a1 = Variables.get_new_var_for_type(absrel.exportpolysort,false,specvars,Nil,true)
      val a2 = Variables.get_new_var_for_type(absrel.exportpolysort,false,specvars,List(a1),true)
      // Without an equality procedure, a dummy proc named illegaleqprocname with a static (impl,
      // impl) → bool type stands in. Both generators recognise it and emit a direct equality
      // assignment instead of a call.
      val eqoprep = absrel.opteqproc match { case None =>
        val procty = MethodType(List(absrel.impltype,absrel.impltype),Nil,Nil,GlobalSig.bool_type,Static)
        val dummyproc = Proc(illegaleqprocname,procty,true) 
        OpRep(insteqop,List(a1,a2),dummyproc,Fpl(List(a1,a2),Nil,Nil),Nil,procty,"")
      case Some(eqproc) => OpRep(insteqop,List(a1,a2),eqproc,Fpl(List(a1,a2),Nil,Nil),Nil,eqproc.proctype,"")}

      // Every relation of a mutating module must have a clone procedure; a missing one aborts with
      // a Typeerror.
      val optclonerep = 
        if(!is_destructive) None else 
        absrel.optcloneproc match {
          case None => throw new Typeerror("Mutating state module needs clone procedure for type " + Prettyprint.xpp(absrel.impltype))
          case Some(cloneproc) =>
            Some(OpRep(illegalclonepseudoop(absrel.exportpolysort),List(a1),cloneproc,Fpl(List(a1),Nil,Nil),Nil,cloneproc.proctype,""))
        }

      // Free is optional unless the relation has a heap. Stolen index 0 marks the single argument
      // as consumed, so the destructive generator gives that argument no relation afterwards.
      val optfreerep =
        if(!is_destructive) None else 
            absrel.optfreeproc match {
              case None =>
                if(absrel.optheap.nonEmpty)
                {
                  throw new Typeerror("Mutating state module needs free procedure for type "+ Prettyprint.xpp(absrel.impltype)+ " since abstraction has a heap argument")
                }
                None
              case Some(freeproc) =>
                Some(OpRep(illegalfreepseudoop(absrel.exportpolysort),List(a1),freeproc,Fpl(List(a1),Nil,Nil),List(0),freeproc.proctype,""))
            };
      
      // The equality rep comes first, then whichever of clone and free exist: one to three reps
      // per relation.
      List(eqoprep):::List(optclonerep,optfreerep).flatten
    }
    )

    val specsig = expimpspec.specsignature
    val conds = GlobalSig.withCurrentSig(specsig){
      (eqclonefreereps:::opprocreplist).map( opprocrep => {

      // Concrete formal parameters. The dummy equality proc gets fresh value variables of its
      // value types, fresh against the spec signature. Any other rep takes the fpl of the
      // interface declaration of its concrete proc, and get throws if no declaration matches.
      val implemfpl =
        if(opprocrep.abstractOpOrProc.eq(GlobalSig.eq_rop) && opprocrep.concreteProc.procsym == illegaleqprocname)
        {
          val valtypes = opprocrep.concreteProc.proctype.mvalueparams
          val valparams = Variables.get_new_vars_for_types(valtypes,valtypes.map(_=>false),specsig.varlist,Nil,true,false)
          Fpl(valparams, Nil, Nil)
        }
        else interfacedecls.find(_.proc == opprocrep.concreteProc).get.fpl
      // Destructive mode accepts only operation reps. The heap map is Some here because it was
      // computed with the same flag.
      if(is_destructive)
      {
        opprocrep match {
          case oprep : OpRep =>
            generate_condition_statemodule_destructive_op(oprep, implemfpl, specvars, importspec.state, importspec.invariants.filterNot(_.truep), absrels,importspec.specops,heapstate_absrels_map_opt.get)
          case procrep : ProcRep => throw new Typeerror("Procedure " + procrep.abstractProc.procsym.name + " is on the left-hand side of a mapping, which is not supported yet")
        }
      }
      else generate_condition_statemodule_immutable(opprocrep, exportspec.specdecls, implemfpl, specvars, importspec.state, importspec.invariants.filterNot(_.truep), absrels)
    })}
    // Theorem names come from abstract symbols, so the equality reps of several relations all
    // carry the name of eq_rop; the list goes through make_unique_theorems before it is returned.
    TheoremList.toTheoremList(conds).make_unique_theorems(Nil)
  }

  /**
   * Like the pseudo operation symbols, this name contains a space; the generators compare concrete
   * proc symbols against it to detect the dummy equality procedure.
   */
  val illegaleqprocname : Symbol = Symbol("eq proc")

  /**
   * Builds the sequent preconds ⊢ ⟨|call|⟩ post for one rep of a mutating module. Abstract
   * parameters of exported sorts are replaced by fresh concrete variables. Preconditions relate
   * both sides through the abstraction relations, grouped per heap and joined by separation, plus
   * import invariants and the abstract domain condition. The postcondition relates the abstract
   * result to the concrete result variable, or to the var parameter when there is no result
   * variable. It also re-establishes the relations of arguments that were neither stolen nor
   * mutated.
   */
  private def generate_condition_statemodule_destructive_op(oprep : OpRep, implemfpl : Fpl, specvars : List[Xov], statevars : List[Xov], importinvariants : List[Expr], absrels : List[AbstractionRelation], importspecops : List[Op], heapstate_absrels_map : Map[Option[Expr],(Option[Xov],List[AbstractionRelation])]) : Theorem =
  {
    // State variables are excluded, and at most one concrete var parameter is used: the first.
    val implemvalparams = detdifference_eq(implemfpl.fvalueparams, statevars)
    val implemvarparam = detdifference_eq(implemfpl.fvarparams, statevars).headOption
    val implemresulttype = oprep.concreteProc.proctype.resulttype
    // Every fresh variable is appended to forbs, so later fresh variables differ from all
    // parameters, state variables and earlier fresh ones.
    var forbs : List[Xov] = oprep.fpl.allparams:::implemvalparams:::implemvarparam.toList:::statevars 
    // Parameters whose type is an exported sort get a fresh variable of the implementation type;
    // all others are kept unchanged.
    val newxov = (xov : Xov) => absrels.find(_.exportpolysort == xov.typ) match {
      case None => xov
      case Some(absrel) =>
        val newxov = Variables.get_new_var_for_type(absrel.impltype,false,specvars,forbs,true)
        forbs = forbs :+ newxov
        newxov
    }
    val implemvalxovs = oprep.fpl.fvalueparams.map(newxov(_))
    val implemvarxov = oprep.fpl.fvarparams.headOption.map(newxov(_))
    val implemxovs = implemvalxovs:::implemvarxov.toList
    val heapstate_absrels_list = heapstate_absrels_map.toList
    // For each heap group, lists the abstraction relations of the abstract parameters, paired with
    // their concrete variables; parameters of sorts outside the group contribute nothing.
    val precondswithheap = heapstate_absrels_list.flatMap({case (optheapexpr, (optheappredvar, absrels)) =>
    {
      val absrelfuns = 
        oprep.fpl.allparams.zip(implemxovs).flatMap({case (cxov,ixov) =>
        {
          val optabsrel = absrels.find(_.exportpolysort == cxov.typ)
          optabsrel match {
            case None => None
            case Some(absrel)  => Some(substabsrel(absrel,cxov,ixov))
          }
        }})
      optheapexpr match {
        case None => absrelfuns
        // With a heap, the group's relations form one separation formula applied to that heap;
        // without one, they remain separate antecedent formulas.
        case Some(heapexpr) => List(mksepap(absrelfuns, get_sepop(heapexpr.typ, importspecops), optheappredvar.get, heapexpr))
      }
    }})
    val preconds0 = precondswithheap:::importinvariants
    val absprecond = get_absprecond(oprep.abstractOpOrProc,oprep.args);
    // The abstract operation's domain condition is put in front unless it is trivially true.
    val preconds = if(absprecond.truep) preconds0 else absprecond::preconds0

    // A result variable exists only when the concrete result type is not unit.
    val sdia_call_resultvar = if(implemresulttype == GlobalSig.unit_type) None
      else {
        val newvar = Variables.get_new_var_for_type(implemresulttype,false,specvars,forbs,true)
        forbs = forbs :+ newvar
        Some(newvar)
      }

    // Value arguments are the fresh concrete variables, followed by the state variables that are
    // value parameters of the implementation, in statevars order.
    val fvals = implemvalxovs:::statevars.filter(implemfpl.fvalueparams.contains(_))
    val sdia_call =
      // For the dummy equality, the result variable gets the equality of the first two value
      // arguments instead of a call. The bool result of the dummy type guarantees that the result
      // variable exists.
      if(oprep.abstractOpOrProc.eq(GlobalSig.eq_rop) && oprep.concreteProc.procsym.eq(illegaleqprocname))
        mkparasg1(List(mkasg(sdia_call_resultvar.get,Exprfuns.mkeq(fvals(0),fvals(1)))))
      else {
        val fvars = implemvarxov.toList:::statevars.filter(implemfpl.fvarparams.contains(_))
        // The call passes no out parameters; when there is a result, the call is wrapped in a
        // parallel assignment to the result variable.
        val call = mkcall(oprep.concreteProc,mkapl(fvals,fvars,Nil))
          if(sdia_call_resultvar.isEmpty) call else
            mkparasg1(List(mkasg(sdia_call_resultvar.get,call)))
      }

    // Abstract side of the postcondition: a constant when there are no arguments, the argument
    // itself for clone, otherwise the operation applied to its arguments.
    val abstractopap = if(oprep.args.isEmpty) oprep.abstractOpOrProc.toInstOp else
        if (oprep.abstractOpOrProc.opsym == clonesym) {
          oprep.args match {
            case List(arg) => arg
            case _ => throw Typeerror("Internal error: clone does not have exactly one argument")
          }
        } else ExprConstrs.mkopap(oprep.abstractOpOrProc,oprep.args)
    val optyp = oprep.abstractOp.typ
    val abstractresulttype = if(optyp.funtypep) optyp.typ else optyp
    // The arguments named by stolenIndices; for free this is its only argument.
    val stolencxovs = oprep.stolenIndices.map(oprep.fpl.allparams(_))
    val postcondswithheap = heapstate_absrels_list.flatMap({case (optheapexpr, (optheappredvar, absrels)) =>
    {
      // When the abstract result is of an exported sort, it is related to the concrete result
      // variable, or to the var parameter if there is no result variable; get throws if neither
      // exists.
      val resultabsfun = absrels.find(_.exportpolysort == abstractresulttype) match {
        case None => None
        case Some(absrel) =>
          Some(substabsrel_expr(absrel,abstractopap,sdia_call_resultvar.getOrElse(implemvarxov.get)))
      }

      // if:
      // - the operation produces no (Some) result
      // - AND does not mutate any object (the heap is disjoint from the out/ref args)
      // - AND does not steal any abstract object
      // then there will be no post-condition for it (not even an unchanged one)
      val ignore_absfuns = (optheapexpr.isEmpty || disjoint_eq(implemfpl.fvarparams:::implemfpl.foutparams,optheapexpr.get.free)) && resultabsfun.isEmpty && oprep.stolenIndices.isEmpty  

      // Relations that still hold after the call, for arguments that were neither stolen nor the
      // first abstract var parameter.
      val absfuns =
        if (ignore_absfuns) Nil
        else
      oprep.fpl.allparams.zip(implemxovs).flatMap({case (cxov,ixov) =>
      {
        val optabsrel = absrels.find(_.exportpolysort == cxov.typ)
        optabsrel flatMap (absrel =>
        {
          val was_stolen = stolencxovs.contains(cxov)
          val was_mutated = oprep.fpl.fvarparams.headOption.contains(cxov)
          if(was_stolen || was_mutated) None
          else Some(substabsrel(absrel,cxov,ixov))
        })
      }})

      // A result relation always yields a postcondition; otherwise an ignored group yields
      // nothing. With a heap, the formulas are joined with the heap predicate, e.g. result
      // relation R and one kept argument relation A give ((R * A) * h)(heap).
      resultabsfun match {
        case None => (ignore_absfuns,optheapexpr) match {
          case (true,_) => Nil
          case (false,None) => absfuns
          case (false,Some(heapexpr)) => List(mksepap(absfuns, get_sepop(heapexpr.typ, importspecops), optheappredvar.get, heapexpr))
        }
        case Some(absfun) =>
          optheapexpr match {
            case None => absfun::absfuns
            case Some(heapexpr) => List(mksepap(absfun::absfuns, get_sepop(heapexpr.typ, importspecops), optheappredvar.get, heapexpr))
          }
      }
    }})
    // Results of sorts not covered by a relation are compared by equality instead. Free yields no
    // equality, and the code checks that free has no result variable.
    val eqifnoabsrel = if(absrels.exists(_.exportpolysort == abstractresulttype)) None else
      if(oprep.abstractOpOrProc.opsym == freesym)
        if(!sdia_call_resultvar.isEmpty) throw Typeerror("Internal error: free has no result but a result variable was generated") else None
      else Some(Exprfuns.mkeq(abstractopap,sdia_call_resultvar.getOrElse(implemvarxov.get)))

    // Raw conjunction of the postconditions of all heap groups and the equality, if any.
    val aasg_postcond = FormulaFct.mkrawconjunction(postcondswithheap:::eqifnoabsrel.toList)

    val sdia_postcond = ExprConstrs.mksdia(sdia_call, aasg_postcond, ExceptionSpecification.default_dia)

    val theoremname = MoreStringFct.sym_name(oprep.abstractOp.entrysym)
    val theoremseq = Seq(preconds,List(sdia_postcond))
    Theorem(theoremname,theoremseq,Nil,"")
  }

  /**
   * Builds the sequent for one rep of a non-mutating module: preconditions ⊢ ⟨|concrete call|⟩
   * ⟨abstract call⟩ (postconditions ∧ unchanged). Abstract and concrete parameters are paired
   * through the extended abstraction relations. One extra abstract/concrete pair per relation
   * appears related both before and after the calls, so a pair related beforehand must stay
   * related.
   */
  def generate_condition_statemodule_immutable(opprocrep : OpProcRep,exportdecls : List[Anydeclaration],implemfpl : Fpl,specvars : List[Xov],statevars : List[Xov],importinvariants : List[Expr],absrels : List[AbstractionRelation]) : Theorem =
  {
    // Abstract parameter types: an operation has only value parameters and a result (a constant
    // has just the result); a procedure has all four kinds.
    val (exportvaltypes,exportvartypes,exportouttypes0,exportresulttype0) = opprocrep match {
      case OpRep(iop,_,_,_,_,_,_) =>
        if(iop.typ.funtypep) (iop.typ.typelist,Nil,Nil,iop.typ.typ)
          else (Nil,Nil,Nil,iop.typ)
      case ProcRep(absproc,_,_,_,_,_,_,_) =>
        val procty = absproc.proctype
        (procty.mvalueparams,procty.mvarparams,procty.moutparams,procty.resulttype)
    }
    val Fpl(fvals,fvars,fouts) = implemfpl
    val implemvalparams = detdifference_eq(fvals,statevars)
    val implemvarparams = detdifference_eq(fvars,statevars)
    val implemoutparams = detdifference_eq(fouts,statevars)
    val implemresulttype = opprocrep.concreteProc.proctype.resulttype;
    // if the implem result type is unit and the export type is not, move the export result type to outputs
    val (exportouttypes,exportresulttype) =
      // E.g. abstract f : nat → elem with an implementation returning unit: elem becomes the last
      // out type, and the abstract result type becomes unit.
      if(implemresulttype == GlobalSig.unit_type && exportresulttype0 != GlobalSig.unit_type) (exportouttypes0:+exportresulttype0,GlobalSig.unit_type) else (exportouttypes0,exportresulttype0)

    // new types after applying absrels
    val expectedvaltypes = exportvaltypes.map(CheckModule.applyabsrels(_,absrels))
    val expectedvartypes = exportvartypes.map(CheckModule.applyabsrels(_,absrels))
    val expectedouttypes = exportouttypes.map(CheckModule.applyabsrels(_,absrels))
    val expectedresulttype = CheckModule.applyabsrels(exportresulttype,absrels)

    // Concrete parameters must have exactly the translated abstract types, in order; any
    // difference is reported as an internal error.
    if(expectedvaltypes != implemvalparams.map(_.typ)
      || expectedvartypes != implemvarparams.map(_.typ)
      || expectedouttypes != implemoutparams.map(_.typ)
      || expectedresulttype != implemresulttype) throw new Typeerror("Internal error in generate_conditions_statemodule: Illegal parameters for " + opprocrep.abstractOpOrProc.entrysym.name)

    // Each fresh variable below is prepended to forbs, so the next one avoids it.
    var forbs = implemvalparams:::implemvarparams:::implemoutparams:::statevars 
    val aval_cval_optabsrel_list =
      // Value parameters of exported sorts get a fresh abstract variable; all others share the
      // concrete variable on both sides.
      implemvalparams.zip(exportvaltypes).map({ case(x,ety) =>
      {
        val optabsrel = absrels.find(_.exportpolysort == ety)
        if (optabsrel == None) (x,x,optabsrel) else {
          val ax = Variables.get_new_var_for_type(optabsrel.get.exportpolysort,false,specvars,forbs,true);
          forbs ::= ax
          (ax,x,optabsrel)
        }
      }})
    val avalparams = aval_cval_optabsrel_list.map(_._1)

    val avar_cvar_optabsrel_list =
      // Var parameters always get a separate abstract variable: a renamed copy of the concrete one
      // when no relation applies, otherwise a variable of the exported sort.
      implemvarparams.zip(exportvartypes).map({ case(x,ety) =>
      {
        val optabsrel = absrels.find(_.exportpolysort == ety)
        if (optabsrel == None) {
		  val ax = DefNewSig.new_xov_list(List(x),specvars,forbs,true).head
          forbs ::= ax
          (ax,x,optabsrel)
		} else {
		  val ax = Variables.get_new_var_for_type(optabsrel.get.exportpolysort,false,specvars,forbs,true);
          forbs ::= ax
          (ax,x,optabsrel)
        }
      }})
    val avarparams = avar_cvar_optabsrel_list.map(_._1)


    // Out parameters are paired exactly like var parameters.
    val aout_cout_optabsrel_list =
      implemoutparams.zip(exportouttypes).map({ case(x,ety) =>
      {
        val optabsrel = absrels.find(_.exportpolysort == ety)
        if (optabsrel == None) {
		  val ax = DefNewSig.new_xov_list(List(x),specvars,forbs,true).head
          forbs ::= ax
          (ax,x,optabsrel)
		} else {
		  val ax = Variables.get_new_var_for_type(optabsrel.get.exportpolysort,false,specvars,forbs,true);
          forbs ::= ax
          (ax,x,optabsrel)
        }
      }})
    val aoutparams0 = aout_cout_optabsrel_list.map(_._1)

    // For a non-unit abstract result, creates a fresh abstract variable and a concrete one. The
    // concrete one has the implementation type when a relation covers the sort, otherwise the same
    // type.
    val (optabsrel,optaresvar0,optcresvar) =
      if(exportresulttype != GlobalSig.unit_type)
      { val optabsrel = absrels.find(_.exportpolysort == exportresulttype)
        val aresvar = Variables.get_new_var_for_type(exportresulttype,false,specvars,forbs,true)
        forbs ::= aresvar
        val importresulttype = if (optabsrel == None) exportresulttype else optabsrel.get.impltype
        val cresvar = Variables.get_new_var_for_type(importresulttype,false,specvars,forbs,true)
        forbs ::= cresvar
        (optabsrel,Some(aresvar),Some(cresvar))}
      else (None,None,None);


    // One abstract and one concrete variable per relation, in absrels order, for the unchanged
    // conditions.
    val unchangedavars = absrels.map(absrel => 
    {
      val ax = Variables.get_new_var_for_type(absrel.exportpolysort,false,specvars,forbs,true)
      forbs ::= ax
      ax
    });
    val unchangedcvars = absrels.map(absrel => 
    {
      val cx = Variables.get_new_var_for_type(absrel.impltype,false,specvars,forbs,true)
      forbs ::= cx
      cx
    });

    // The concrete side uses the implementation's formal parameters themselves. The dummy equality
    // assigns fvals(0) = fvals(1), taken from the full value list including state variables;
    // otherwise the concrete procedure is called and bound to the result variable, if any.
    val casgcall =
      if(opprocrep.abstractOpOrProc.eq(GlobalSig.eq_rop) && opprocrep.concreteProc.procsym.eq(illegaleqprocname))
        mkparasg1(List(mkasg(optcresvar.get,
          Exprfuns.mkeq(fvals(0),fvals(1)))));
      else {
        val ccall = mkcall(opprocrep.concreteProc,mkapl(fvals,fvars,fouts))
        if(optcresvar.isEmpty) ccall else mkparasg1(List(mkasg(optcresvar.get,ccall)))
      }

    // Reverses the earlier move on the abstract side: the last abstract out variable becomes the
    // abstract result. This requires a non-empty out list and no abstract result variable, and
    // that move guarantees both.
    val (aoutparams,optaresvar) =
      if (implemresulttype == GlobalSig.unit_type && exportresulttype0 != GlobalSig.unit_type)
      { if ((aoutparams0.isEmpty) || (optaresvar0.nonEmpty)) throw new Typeerror("internal error: Illegal parameters in generate_condition_statemodule")
        (aoutparams0.init, Some(aoutparams0.last)) }
      else
        (aoutparams0, optaresvar0)

    // An abstract operation must end up with only value parameters and a result variable, and is
    // assigned as an expression; an abstract procedure is called with the abstract parameters.
    val aasgcall = opprocrep.abstractOpOrProc match
      {
        case rawop : Op =>
          if (!avarparams.isEmpty || !aoutparams.isEmpty || optaresvar.isEmpty) throw new Typeerror("Internal error in generate_conditions_statemodule: Illegal ref/out/return parameters for " + opprocrep.abstractOpOrProc.entrysym.name + " computed");
          val opap = if(avalparams.isEmpty) rawop.toInstOp else ExprConstrs.mkopap(rawop,avalparams)
          mkparasg1(List(mkasg(optaresvar.get,opap)))
        case aproc : Proc =>
          val acall = mkcall(aproc,mkapl(avalparams,avarparams,aoutparams))
          if(optaresvar.isEmpty) acall else mkparasg1(List(mkasg(optaresvar.get,acall)))
      }

    // Abstract precondition. For an operation it is the operation's domain. For a procedure it is
    // the precondition of the matching export declaration, with its formal value and var
    // parameters renamed to the abstract ones, or true when no declaration matches.
    val absprecond = opprocrep.abstractOpOrProc match
    {
      case aop : Op => get_absprecond(aop,avalparams);
      case aproc : Proc =>
        val oadeclvalandind = exportdecls.find(_.declprocdecl.proc == aproc)
        oadeclvalandind match
        {
          case None => GlobalSig.true_op
          case Some(d) => 
            if(d.pre.truep) GlobalSig.true_op else 
            {
              val declfpl = d.declprocdecl.fpl
              d.pre.replace(declfpl.fvalueparams:::declfpl.fvarparams,avalparams:::avarparams,true)
            }
        }
    }
    // Value and var parameters are related before the calls; var, out and result are related after
    // them, so var parameters are constrained at both points.
    val preconddata : List[(Xov,Xov,Option[AbstractionRelation])] = aval_cval_optabsrel_list:::avar_cvar_optabsrel_list
    val postconddata0 : List[(Xov,Xov,Option[AbstractionRelation])] = avar_cvar_optabsrel_list:::aout_cout_optabsrel_list
    val postconddata = if(optcresvar.isEmpty) postconddata0 else postconddata0:+(optaresvar.get,optcresvar.get,optabsrel)

    val preconds = preconddata flatMap ({case (ax,cx,optabsrel) =>
      optabsrel match
      {
        case Some(absrel) => Some(substabsrelext(absrel,ax,cx))
        case None => None
      }})

    // Pairs without a relation must be equal afterwards; for an out parameter of a sort without a
    // relation, this is abstract = concrete.
    val postconds = postconddata.map({case (xov,xov1,optabsrel) => optabsrel match
      {
        case Some(absrel) => substabsrelext(absrel,xov,xov1)
        case None => Exprfuns.mkeq(xov,xov1)
      }})

    // Map3 walks the three equally long lists in step, instantiating each extended relation with
    // its own variable pair; the same formulas serve as antecedent and inside the postcondition.
    val unchangedconds = Primitive.Map3(((ax : Xov,cx : Xov,absrel : AbstractionRelation) =>
                                          absrel.absfmaext.lambdaexpr.subst(absrel.absfmaext.vl,List(ax,cx),true,false)),
                                        unchangedavars,unchangedcvars,absrels)

    // The concrete call sits under a strong diamond and the abstract call inside it under a
    // diamond, both with the default exception specification.
    val sdia_dia_postcond =
      ExprConstrs.mksdia(casgcall,
         ExprConstrs.mkdia(aasgcall,
           FormulaFct.mkrawconjunction(postconds:::unchangedconds),
           ExceptionSpecification.default_dia),
         ExceptionSpecification.default_dia)
    val thmname = MoreStringFct.sym_name(opprocrep.abstractOpOrProc.entrysym)
    val allpreconds =
      // Antecedent order: the domain condition unless it is trivially true, then parameter
      // relations, unchanged relations, and import invariants.
      if(absprecond.truep) preconds:::unchangedconds:::importinvariants else
        absprecond::(preconds:::unchangedconds:::importinvariants)
    val thmseq = Seq(allpreconds,List(sdia_dia_postcond))

    Theorem(thmname,thmseq,Nil,"")
  }

  /**
   * Domain condition of op for the given arguments. It is true for a non-function type or an
   * operation without domain. A lambda domain is instantiated by substitution with reduction; any
   * other domain expression is applied to the variables.
   */
  private def get_absprecond(op : NumOp,abstractxovs : List[Xov]) : Expr = {
    if(!op.typ.funtypep || op.optdomain.isEmpty) return GlobalSig.true_op;
    val dom = op.optdomain.get
    if (dom.lambdap) dom.lambdaexpr.subst_expr_reduce(dom.vl,abstractxovs,true,false)
    else Ap(dom,abstractxovs)
  }

  /**
   * Instantiates the extended relation with the abstract value for its first bound variable and
   * the concrete value for its second.
   */
  def substabsrelext(absrel : AbstractionRelation,ax : Xov,cx : Xov) : Expr =
    absrel.absfmaext.lambdaexpr.subst(absrel.absfmaext.vl,List(ax,cx),true,false);

  /**
   * Same instantiation for the plain relation absfma, as used by the destructive generator.
   */
  def substabsrel(absrel : AbstractionRelation,ax : Xov,cx : Xov) : Expr =
    absrel.absfma.lambdaexpr.subst(absrel.absfma.vl,List(ax,cx),true,false);  

  /**
   * Extended relation with an arbitrary abstract expression in place of a variable.
   */
  def substabsrelext_expr(absrel : AbstractionRelation,ax : Expr,cx : Xov) : Expr =
    absrel.absfmaext.lambdaexpr.subst(absrel.absfmaext.vl,List(ax,cx),true,false);

  /**
   * Plain relation with an abstract expression, such as the abstract operation application in
   * destructive postconditions.
   */
  def substabsrel_expr(absrel : AbstractionRelation,ax : Expr,cx : Xov) : Expr =
    absrel.absfma.lambdaexpr.subst(absrel.absfma.vl,List(ax,cx),true,false);

  /**
   * Proof obligations for instantiating a parameterized spec with actual specs. They are returned
   * as termination, existence and congruence conditions of the signature mapping, then mapped
   * parameter axioms, then uniformity, declaration and Noetherian conditions.
   */
  def generate_conditions_instantiatedspec(the_spec : InstantiatedSpec5,dvg : Devgraph) =
  {
    import the_spec._
    val mapp = mapping
    val genspec = parameterizedspec
    // Axiom bases come from the parameter specs, or from the parameterized spec itself when none
    // are listed.
    val parameterspecnames = if(parameterspeclist.isEmpty) List(genspec.specname)
                       else parameterspeclist.map(_.specname)
    val specaxbases = Speclemmabasefct.namedspecaxioms(parameterspecnames,dvg)

    // Several actual specs are united into one spec; its axioms decide which mapped axioms are
    // already given.
    val aspec = if(actualspeclist.length==1) actualspeclist.head else
                          EnrGenspecConstrs.mk_unionspec("", actualspeclist, "", true)

    val actualspecaxioms = aspec.specaxioms

    // Variables occurring in the mapping: those of sort-map restrictions and equivalences, mapped
    // variables, and variables of expressions in operation maps. They are added to the actual
    // signature and to actvars.
    val mappedvars = detunionmap_eq((mp : Symmap) => mp match
              {case Sortmap(_,_,restr,eq,_) => detunion_eq(restr.allvars,eq.allvars)
              case Varmap(_,vs,_) => vs
              case Opmap(_,mes,_) => mes.filterType[Isexpr].flatMap(_.expr.allvars)
              case _ => Nil}
                                    ,the_spec.mapping.symmaplist);
    val asig0 = aspec.specsignature
    val asig = asig0.copy(varlist=detunion_eq(asig0.varlist, mappedvars))
    val actvars = detunion_eq(aspec.specvars,detunion_eq(mappedvars,OpXovConstrs.predef_vars));
    val pspec = if(parameterspeclist.isEmpty) genspec else EnrGenspecConstrs.mk_unionspec("", parameterspeclist, "", true)
    // hmap is the signature mapping over actvars; the term, existence and congruence generators
    // work on copies made with copyvars.
    val (hmap, psig, pops) = (Sigmap(mapp, actvars), pspec.specsignature, pspec.specops)
    val (termination_conditions, existence_conditions, congruence_conditions) = (generate_term_conditions(hmap, pops), generate_existence_conditions(hmap), generate_congruence_conditions(hmap, pops))
    val uniform_conditions = generate_uniform_conditions(mapp, psig, actvars, pspec.all_gens, aspec.all_gens)
    val decl_conditions = generate_decl_conditions(mapp, psig, psig.varlist, pspec.specdecls, actvars)
    val noethpred_conditions = generate_noethpred_conditions(mapp, psig, actvars, pspec.all_noethpreds, aspec.all_noethpreds)

    val specax_conditions = GlobalSig.withCurrentSig(asig){
      Primitive.mapremove((specaxbase : Speclemmabasefct.Specaxbase) =>
      {
        val newinstaxbases =
          Primitive.mapremove((instaxbase : Speclemmabasefct.Instaxbase) =>
          {
            val allvcs = instaxbase.instaxaxioms.flatMap(name_ax =>
            {
              // A single mapped sequent is kept under the axiom's name, with the printed axiom as
              // comment, unless the actual axioms contain it or an equal one up to renaming.
              val vcs = name_ax._2.apply_mapping_proofobl(mapp,genspec.specvars,actvars);
              val len = vcs.length
              if(vcs.length==1)
              {
                val vc = vcs.head;
                if(!actualspecaxioms.contains(vc))
                {
                  if(actualspecaxioms.exists(_.equal_mod_renaming(vc))) Nil
                  else List(Theorem(name_ax._1,vc,Nil,Prettyprint.pp(name_ax._2)))
                }
                else Nil
              }
              else
                // Several sequents are numbered by position, zero-padded below 10, and one
                // contained in the actual axioms is dropped without renumbering; e.g. three
                // sequents whose second is an actual axiom give ax-M01 and ax-M03.
                ListFct.mapremove2((vc : Seq,n : Int) =>
                            if(actualspecaxioms.contains(vc)) fail else 
                            Theorem(concat(List(name_ax._1,"-M",if(n<10) "0" else "",princ_num_to_string(n))),
                              vc,Nil,Prettyprint.pp(name_ax._2)),
                           vcs,List.range(1,len+1))
            });
            // Instance bases and spec bases left without conditions fail and are left out of the
            // mapremove result, so the flattening never meets an empty base.
            if(allvcs.isEmpty) fail else
            Instthmbase(instaxbase.instaxname,allvcs)
          }
          ,specaxbase.specaxinstaxs) ;
        if(newinstaxbases.isEmpty) fail else
        Specthmbase(specaxbase.specaxname,newinstaxbases)
      },specaxbases)
    }
    val all_export_conds = flatten_vcs_specaxbases(specax_conditions)

    val aaxioms = aspec.specaxioms
    // After flattening and renaming, conditions equal up to renaming to an actual axiom are
    // removed once more.
    val export_conds = all_export_conds.filterNot(ec =>
       aaxioms.exists(_.equal_mod_renaming(ec.theoremseq)))

    termination_conditions:::existence_conditions:::congruence_conditions:::
    export_conds:::uniform_conditions:::decl_conditions:::noethpred_conditions
  }

  /**
   * Looks up the spec by name in the development graph; specspec must be present for get.
   */
  def generate_conditions_spec(spec_name : String, dvg : Devgraph) : (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0]) =
  {
    val dev_spec = dvg.devget_spec(spec_name)
    generate_conditions_of_spec(dev_spec.specspec.get,dvg)
  }
  /**
   * Returns (obligations, user theorems, axioms derived from theorems) per kind of spec;
   * unqualified names such as obligations and theoremlist refer to the_spec through the import.
   * Spec kinds not listed in the match have no case.
   */
  def generate_conditions_of_spec(the_spec : Spec,dvg : Devgraph) : (List[Lemmainfo0],List[Lemmainfo0],List[Lemmainfo0]) =
  {
    import the_spec._
    the_spec match
    {
      case inst_spec : InstantiatedSpec5 =>
       (generate_conditions_instantiatedspec(inst_spec,dvg).map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
        Nil,Nil)
      // Derived theorems become axiom lemmas that keep their derivedfrom names.
      case oo_spec : OOSpec => (obligations.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
                                           theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma))
                                             ++ gentheoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),
                                           derivedtheoremlist map (x => {val lemmainfo = AddLemma.create_new_theo_linfo(x.theorem,lemmabase.Axiomlemma); lemmainfo.copy(derivedfrom = x.derivedfrom)}))
      case dataasmimpl_spec : DataASMRefinementSpec7 => (obligations.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
                                                         theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma))
                                                         ++ gentheoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),
                                                         Nil)
      case redasmimpl_spec : DataASMReductionSpec6 => (obligations.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
                                                       Nil,
                                                       Nil)

      case reduceddataasm_spec : ReducedDataASMSpec => (reduceddataasm_spec.reduceddataasm.obligations.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
                                                        reduceddataasm_spec.reduceddataasm.gentheoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),
                                                        reduceddataasm_spec.reduceddataasm.derivedtheoremlist map (x => {val lemmainfo = AddLemma.create_new_theo_linfo(x.theorem,lemmabase.Axiomlemma); lemmainfo.copy(derivedfrom = x.derivedfrom)}))

      // A renamed data ASM contributes only the DL and RG contracts found among its obligations,
      // generated theorems, generated axioms and derived theorems, all as axiom lemmas.
      case renamed_asm_spec : DataASMRenamingSpec =>
        val potentialContracts = renamed_asm_spec.renamedASM.obligations ++ renamed_asm_spec.renamedASM.gentheoremlist ++ renamed_asm_spec.renamedASM.genaxiomlist ++ (renamed_asm_spec.renamedASM.derivedtheoremlist map (_.theorem))
        val contractTheorems = potentialContracts filter (thm => thm.isDLContract || thm.isRGContract)
        // only the contracts are returned
        (Nil,
         Nil,
         contractTheorems map (AddLemma.create_new_theo_linfo(_,lemmabase.Axiomlemma)))
     
      case basic_spec : BasicSpec3 => (Nil,theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),Nil)
      case enr_spec : EnrichedSpec4 => (Nil,theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),Nil)
      case cmplx_spec : ComplexSpec4 => (Nil,theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),Nil)
      case genspec : GenSpec4 => (Nil,theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),Nil)
      case aut_spec : AutomatonSpec9 => (Nil,theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),Nil)
      // The automaton base spec is obtained by cast; theorems from its obligations become axioms
      // derived from all obligation names.
      case aut_proof : AutomatonProofs2 =>
        val autspec1 = aut_proof.basespec.asInstanceOf[AutomatonSpec9]
        val obls = autspec1.obligations
        val oblnames = obls.map(_.theoremname)
        (obls.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
         aut_proof.theoremlist.map(AddLemma.create_new_theo_linfo(_,lemmabase.Userlemma)),
         autspec1.theoremsfromobligations map (x => {val lemma = AddLemma.create_new_theo_linfo(x,lemmabase.Axiomlemma); lemma.copy(derivedfrom = oblnames)}))
      case aut_impl : AutomatonRefinement2 =>
        val oblnames = obligations.map(_.theoremname)
        (obligations.map(AddLemma.create_new_theo_linfo(_,lemmabase.Obligationlemma)),
         theoremlist.map(AddLemma.create_new_theo_linfo (_,lemmabase.Userlemma)),
         aut_impl.theoremsfromobligations map (x => {val lemma = AddLemma.create_new_theo_linfo(x,lemmabase.Axiomlemma); lemma.copy(derivedfrom = oblnames)}))
      // These spec kinds contribute no lemmas here.
      case _ : ActualizedSpec5 | _ : RenamedSpec5 | _ : ASMSpec4 | _ : RuleSpec5 | _ : BasicdataSpec4 | _ : GendataSpec5 => (Nil,Nil,Nil)
    }
  }

  /**
   * Uniformity conditions. Generation clauses that map onto an at least as strong actual clause
   * are skipped; for the rest, the induction axiom is built under the parameter signature and
   * mapped. Names use the clause's first sort: Uniform-<sort> for one mapped sequent, else
   * Uniform-<sort>-M1, -M2 and so on, without zero padding.
   */
  def generate_uniform_conditions(mapping : Mapping ,genspecsig : Signature,actvars : List[Xov],gens : List[Gen],agens : List[Gen]): List[Theorem] =
  {
    val genvars = genspecsig.varlist;
    val gens0 = gens.filterNot(gen => exists_stronger_gen(gen, agens, mapping))
    gens0.flatMap(gen => {
    val indax = GlobalSig.withCurrentSig(genspecsig){
      generate_induction_axiom(gen,genvars)}
    
    val symna = MoreStringFct.sym_name(gen.gensortlist.head.tyco.sortsym);
    val seqs = indax.apply_mapping_seq_ext(mapping,genvars,actvars,true)._1;
    if(seqs.length==1) List(Theorem("Uniform-"+symna,seqs.head,Nil,""))
    else Primitive.Map2((sq : Seq,no : Int) =>
            Theorem("Uniform-"+symna+"-M"+no,sq,Nil,""),seqs,List.range(1,seqs.length+1))})
  }

  /**
   * True only if the clause maps one to one onto an actual clause. Each generated sort must map to
   * a single polysort without restriction or equivalence. Each constructor and function must map
   * to one plain operation, with unmapped ones standing for themselves. The resulting clause must
   * be weaker than some actual clause.
   */
  def exists_stronger_gen(gen : Gen,agens : List[Gen],mapping : Mapping) : Boolean =
  {
    if(!gen.gensortlist.forall(_.mappedToSortsWithoutRestrEq(mapping.sortmap))) return false;
    val tylis = gen.gensortlist.map(_.ap_hmap(mapping.sortmap));
    if(!tylis.forall(tyli => tyli.head.polysortp && tyli.tail.isEmpty)) return false;
    val aconsts = gen.genconstlist.map(_ match {case op1 : Op => mapping.opmap.getOrElse(op1,List(Isexpr(op1.toInstOp)))
                                           case x => List(Isexpr(x.toInstOp))})
    val singleconst = aconsts.forall(eorprocli => eorprocli.length==1 && eorprocli.head.isexprp && eorprocli.head.expr.instopp)
    val afcts = gen.genfctlist.map(_ match {case op1 : Op => mapping.opmap.getOrElse(op1,List(Isexpr(op1.toInstOp)))})
    val singlefct = afcts.forall(eorprocli => eorprocli.length==1 && eorprocli.head.isexprp && eorprocli.head.expr.instopp)
    if(!singleconst || !singlefct) return false;
    val mappedgen = Gen(tylis.map(_.head),aconsts.map(_.head.expr.rawop),afcts.map(_.head.expr.rawop.asInstanceOf[Op]),gen.freep)
    agens.exists(agen => mappedgen.is_weaker_gen(agen))
  }

  /**
   * Structural induction sequent for a generation clause, with one predicate per generated sort:
   * an existing spec variable of type sort → bool, else a new indhyp-<sort> variable. E.g. nat
   * with 0 and succ gives P(0), ∀ n. P(n) → P(succ(n)) ⊢ P(n).
   */
  def generate_induction_axiom(gen : Gen,specvars : List[Xov]) : Seq =
  {
    val soli = gen.gensortlist;
    val predvars = soli.map(so => 
    {
      val predso = Type.mkfuntype(List(so),GlobalSig.bool_type);
      orl(find(_.typ == predso,specvars),
	{val farg1 = MoreStringFct.sym_name(if(so.tyovp) so.typevarsym else (so.tyco.sortsym))
         val str = "indhyp-"+farg1
	 DefNewSig.newxov(str,predso,false,Nil,Nil,true)})});
    val cpreconds =
      gen.genconstlist.map(co => Ap(predvars(indexOf_eq(soli,co.typ)),List(co.toInstOp)));
    val fpreconds = gen.genfctlist.map(fc => 
    {
      val argtys = fc.typ.typelist;
      val xargvs = argtys.map(var_of_type(_,specvars));
      // Argument variables are renamed apart, so two arguments of the same type are different
      // variables.
      val argvs = DefNewSig.new_xov_list(xargvs,Nil,Nil,true)
      val pfcap = Ap(predvars(indexOf_eq(soli,fc.typ.typ)),List(ExprConstrs.OpAp(fc,argvs)));
      // Only arguments of generated sorts get a hypothesis, and orl falls back to Nil for the
      // others; posfail's position is one-based, hence pos-1.
      val paps = argvs.flatMap(argv => orl(
      {
        val pos = posfail(argv.typ,soli);
        List(Ap(predvars(pos-1),List(argv)))
      },Nil));
      // A function without such arguments gives ∀ args. P(f(args)) with no implication.
      All(argvs, if(paps.isEmpty) pfcap else FormulaPattern.Imp(FormulaFct.mkrawconjunction(paps),pfcap))});
    val postconds = Primitive.Map2((so : Type,predvar : Xov) =>
    {
      val v = var_of_type(so,specvars);
      Ap(predvar,List(v))
    },soli,predvars);
    // The succedent is the conjunction of P_i(v_i) over all sorts of the clause.
    Seq(cpreconds:::fpreconds,List(FormulaFct.mkrawconjunction(postconds)))
  }

  /**
   * Noetherian induction obligations for parameter predicates that are not mapped onto an actual
   * Noetherian predicate, named Noeth-<pred> or Noeth-<pred>-M<n>.
   */
  def generate_noethpred_conditions
    (mapping : Mapping,paramspecsig : Signature,actvars : List[Xov],noethpreds : List[Op],anoethpreds : List[Op]) : List[Theorem] = 
  {
    val specvars = paramspecsig.varlist;
    val noethpreds0 = noethpreds.filterNot(np => op_mapped_to_member(np, anoethpreds, mapping));
    noethpreds0.flatMap(noethpred => {
      val indax = GlobalSig.withCurrentSig(paramspecsig){
        generate_noethind_axiom(noethpred,specvars)}
      val noeths = indax.apply_mapping_proofobl(mapping,specvars,actvars);
      val symna = MoreStringFct.sym_name(noethpred.opsym);
      if (1 == noeths.length) List(Theorem(concat(List("Noeth-",symna)),noeths.head,Nil,""))
      else Primitive.Map2((sq : Seq,no : Int) =>
        Theorem("Noeth-"+symna+"-M"+no,sq,Nil,""),noeths,List.range(1,noeths.length+1))})
  }

  /**
   * Unmapped operations stand for themselves; the result is true only if the image is a single
   * plain operation contained in aops.
   */
  def op_mapped_to_member(op : Op,aops : List[Op],mapping : Mapping) : Boolean =
  {
    val mops = mapping.opmap.getOrElse(op,List(Isexpr(op.toInstOp)));
    mops.length==1 && mops.head.isexprp && mops.head.expr.instopp &&
     contains_eq(aops,mops.head.expr.rawop)
  }
  
  /**
   * Noetherian induction for a binary predicate <: ∀ x. (∀ y. y < x → P(y)) → P(x) ⊢ P(x). The
   * predicate variable is reused from specvars or created fresh, and y is renamed apart from x.
   */
  def generate_noethind_axiom(noethpred : Op,specvars : List[Xov]) : Seq =
  {
    val so = noethpred.argtypes.head;
    val predso = Type.mkfuntype(List(so),GlobalSig.bool_type);
    val predvar0 = specvars.find(_.typ == predso);
    val predvar = if(predvar0.isDefined) predvar0.get else
                  {val farg1 = MoreStringFct.sym_name(if(so.tyovp) so.typevarsym else (so.tyco.sortsym))
                  val str = "indhyp-"+farg1
           DefNewSig.newxov(str,predso,false,Nil,Nil,true)};
    val argv = Variables.get_new_var_for_type(so,false,specvars,Nil,true)
    val argv2 = DefNewSig.new_xov_list(List(argv),List(argv),List(argv),true).head

    val px = Ap(predvar,List(argv));
    val precond = All(List(argv),FormulaPattern.Imp(
      All(List(argv2),FormulaPattern.Imp(ExprConstrs.OpAp(noethpred,List(argv2,argv)),Ap(predvar,List(argv2)))),px));
    Seq(List(precond),List(px))
  }  

  /**
   * Collects one termination condition per parameter operation, or none for an operation.
   */
  def generate_term_conditions(initialhmap : Sigmap,targetops : List[Op]): List[Theorem] =
    targetops.flatMap(generate_term_condition(initialhmap,_))

  /**
   * Termination condition for one operation. Fresh argument and result variables are added to a
   * copy of hmap. The mapped application yields an optional program and output terms, and the
   * result restriction is instantiated with those outputs. The sequent is argument restrictions ⊢
   * ⟨prog⟩ restriction, or the bare restriction when there is no program; without a program and
   * with a true restriction, nothing is produced.
   */
  def generate_term_condition(initialhmap : Sigmap,targetop : Op): List[Theorem] =
    {val ty = targetop.typ;
     val hmap = initialhmap.copyvars;
     val resty = if(ty.funtypep) ty.typ else ty;
     val argtys = if(ty.funtypep) ty.typelist else Nil;
     val resvmap = hmap.gen_and_add_varmap(resty);
     val argvmaps = hmap.gen_and_add_varmaps_for_types(argtys);
     val argvs = argvmaps.map(_._1);
     val resrestr = ApplyMapping.restr_for_type(resty,Some(resvmap),hmap);
     val argrestrs = Primitive.Map2((argty,argvmap) => ApplyMapping.restr_for_type(argty,Some(argvmap),hmap),argtys,argvmaps);
     val taropterm = if(argvs.isEmpty) targetop.toInstOp else
      (ExprConstrs.OpAp(targetop, argvs));
     val (mapprog1,outterms1) = taropterm.ap_hmap_expr(hmap);
     val tarrestr = if(resrestr==GlobalSig.true_op) resrestr else
             resrestr.subst(resvmap._2,outterms1,false,false);
     val opmap = hmap.opmap.find(_._1 == targetop);
     val mapops = if(opmap.isDefined) opmap.get._2 else
          List(Isexpr(targetop.toInstOp));
    // A single procedure image gives the condition its name: a trailing # is removed and the name
    // is lowercased before string_to_asciistring, so Insert# becomes insert; otherwise the
    // operation's symbol is used.
    val opname = if(mapops.length == 1 && mapops.head.isprocp){
          val procname0 = mapops.head.proc.procsym.name;
          val procname=if(procname0.last != '#') procname0 else procname0.init;
          MoreStringFct.string_to_asciistring(procname.toLowerCase)}
          else MoreStringFct.sym_name(targetop.opsym);
     if(!mapprog1.isDefined && tarrestr==GlobalSig.true_op) Nil else
      List(Theorem(concat(List("Term-",opname)),
      Seq(argrestrs.filterNot(x => GlobalSig.true_op==x),
      List(if(mapprog1.isDefined) Diae(mapprog1.get,tarrestr,ExceptionSpecification.default_dia) else tarrestr)),Nil,""))}        

  /**
   * Existence conditions for sorts mapped with a non-trivial restriction, except those that
   * remove_redundant_sorts removes.
   */
  def generate_existence_conditions(initialhmap : Sigmap) : List[Theorem] =
  {
    val sos = initialhmap.sortmap.toList.filter(_._2.restrexpr != GlobalSig.true_op).map(_._1);
    val ops = initialhmap.opmap.keys.toList;
    val rsos = remove_redundant_sorts( sos,ops );
    rsos.map(rso => generate_existence_condition(rso.toPolysort,initialhmap))
  }

  /**
   * Repeatedly removes sorts that are the type of a mapped constant or numeral, or the target of a
   * mapped operation none of whose argument types mentions a remaining sort, until a pass removes
   * nothing. E.g. sorts [A, B] with c : A and f : A → B: the first pass removes A, the second
   * removes B, and the result is empty.
   */
  @scala.annotation.tailrec
  def remove_redundant_sorts(sos : List[TyCo],ops : List[Op]) : List[TyCo] =
  {
    val rsos = sos.filter(so => ops.exists(op => {
      if(op.constp || op.numeralp) {op.typ.polysortp && so.eq(op.typ.tyco)} else
      op.targettype.polysortp && so == op.targettype.tyco &&
      op.argtypes.forall(argty => disjoint_eq(argty.sorts_of_type,sos))}))
    if(rsos.isEmpty) sos
    else remove_redundant_sorts(detdifference_eq(sos,rsos),ops)
  }

  /**
   * Produces ⊢ ∃ v. restr(v) for a fresh variable of the sort in a copy of hmap, named Ex-<sort>.
   */
  def generate_existence_condition(so : Type,initialhmap : Sigmap) : Theorem =
    {val hmap = initialhmap.copyvars;
     val resvmap = hmap.gen_and_add_varmap(so);
     val resrestr = ApplyMapping.restr_for_type(so,Some(resvmap),hmap);
     Theorem("Ex-"+MoreStringFct.sym_name(if(so.tyovp) so.typevarsym else so.tyco.tycosym),
        Seq(Nil,List(Ex(resvmap._2,resrestr))),Nil,"")}      

  def generate_congruence_conditions(initialhmap : Sigmap,targetops : List[Op]) : List[Theorem] =
  {
    // non-constant operations that involve a mapped sort and have an argument sort
    // that is mapped with an equivalence relation
    val relevanttargetops = targetops.filter(targetop =>
     targetop.typ.funtypep &&
     !targetop.typ.sorts_of_type.forall(so =>
      initialhmap.sortmap.get(so).isEmpty) &&
     !targetop.typ.typelist.flatMap(_.sorts_of_type).forall(so =>
      {val optsmap = initialhmap.sortmap.get(so);optsmap.isEmpty || GlobalSig.true_op == optsmap.get.eqexpr}))
    val congruence_conds = 
      relevanttargetops.flatMap(targetop => 
        generate_congruence_condition(initialhmap,targetop))
    // Sort maps that carry an equivalence expression.
    val eqsortmaps = initialhmap.sortmap.filter(_._2.eqexpr != GlobalSig.true_op).toList
    //for all sorts that are to be mapped to an equivalence expression, we have to generate that this mapping represents an equivalence relation (reflexivity,symmetry,transitivity conditions)
    val reflsymtrans_conds = eqsortmaps.flatMap({case (tyco,mappedsort) =>
        generate_reflsymtranscond(tyco,mappedsort,initialhmap)})
    //the reflexivity,symmetry,transitivity conditions are appended
    congruence_conds:::reflsymtrans_conds
  }

  /**
   * Reflexivity, symmetry and transitivity for one equivalence-mapped sort. Three fresh variables
   * of the sort, applied to its type variables, are used in equations that apply_hmap maps,
   * possibly into several sequents each. Names are Refl-, Sym- and Trans- plus the sort, with
   * -M<n> when several sequents result.
   */
  def generate_reflsymtranscond(tyco : TyCo,mappedsort : MappedSort,initialhmap : Sigmap) : List[Theorem] = 
  {
    val hmap = initialhmap.copyvars;  
    val polysort = TyAp(tyco,mappedsort.typevars) 
    val (x,y,z) = (hmap.gen_and_add_varmap(polysort)._1,hmap.gen_and_add_varmap(polysort)._1,hmap.gen_and_add_varmap(polysort)._1)
    val (refls,symms,transs) =    
      ((Seq(Nil,List(FormulaPattern.Eq(x,x)))).apply_hmap(hmap,false),
       (Seq(List(FormulaPattern.Eq(x,y)),List(FormulaPattern.Eq(y,x)))).apply_hmap(hmap,false),
       (Seq(List(FormulaPattern.Eq(x,y),FormulaPattern.Eq(y,z)),List(FormulaPattern.Eq(x,z)))).apply_hmap(hmap,false))

    val symna = MoreStringFct.sym_name(tyco.tycosym);
    val refl_thms = 
          if(1 == refls.length) List(Theorem(concat(List("Refl-",symna)),refls.head,Nil,""))
          else Primitive.Map2((sq : Seq,no : Int) =>
                  Theorem("Refl-"+symna+"-M"+no,sq,Nil,""),refls,List.range(1,refls.length+1));
    val sym_thms = 
          if(1 == symms.length) List(Theorem(concat(List("Sym-",symna)),symms.head,Nil,""))
          else Primitive.Map2((sq : Seq,no : Int) =>
                  Theorem("Sym-"+symna+"-M"+no,sq,Nil,""),symms,List.range(1,symms.length+1));
    val trans_thms = 
          if(1 == transs.length) List(Theorem(concat(List("Trans-",symna)),transs.head,Nil,""))
          else Primitive.Map2((sq : Seq,no : Int) =>
                  Theorem("Trans-"+symna+"-M"+no,sq,Nil,""),transs,List.range(1,transs.length+1));
    refl_thms:::sym_thms:::trans_thms
  }

  /**
   * Congruence for one operation: two fresh argument vectors, equal pairwise in the antecedent, ⊢
   * f(x̄) = f(ȳ), mapped through apply_hmap; named Cong-<op> or Cong-<op>-M<n>.
   */
  def generate_congruence_condition(initialhmap : Sigmap,targetop : Op) : List[Theorem] = 
  {
    val argtys = targetop.typ.typelist;
    val hmap = initialhmap.copyvars;
    val argvmaps1 = hmap.gen_and_add_varmaps_for_types(argtys);
    val argvs1 = argvmaps1.map(_._1);
    val argvmaps2 = hmap.gen_and_add_varmaps_for_types(argtys);
    val argvs2 = argvmaps2.map(_._1);
    val anteqs = Primitive.Map2((FormulaPattern.Eq(_,_)),argvs1,argvs2);
    val (arg1,arg2) = (ExprConstrs.OpAp(targetop,argvs1),ExprConstrs.OpAp(targetop,argvs2))
    val suceq = FormulaPattern.Eq(arg1,arg2)
    val congs = (Seq(anteqs,List(suceq))).apply_hmap(hmap,false);
    val symna = MoreStringFct.sym_name(targetop.opsym);
    if(1 == congs.length) List(Theorem(concat(List("Cong-",symna)),congs.head,Nil,""))
           else Primitive.Map2((sq : Seq,no : Int) =>
                  Theorem("Cong-"+symna+"-M"+no,sq,Nil,""),congs,List.range(1,congs.length+1));
  }

  /**
   * Maps each declaration's axiom. Names are Decl-<proc>, or Decl-<n>-<proc> with the number
   * before the name when the mapping yields several sequents.
   */
  def generate_decl_conditions(mapping: Mapping,genspecsig : Signature,genvars : List[Xov],decls: List[Anydeclaration],
                               actvars : List[Xov]): List[Theorem] =
    decls.flatMap(decl => {
      val declax = generate_decl_axiom(decl.pre,decl.declprocdecl,genvars);
      val seqs = declax.apply_mapping_proofobl(mapping,genvars,actvars);
      if(seqs.length==1)
        List(Theorem(concat(List("Decl-",MoreStringFct.sym_name(decl.declprocdecl.proc.procsym))),seqs.head,Nil,""))
      else Primitive.Map2((seq : Seq,cnt : Int) => 
      {
        val farg1 = MoreStringFct.sym_name(decl.declprocdecl.proc.procsym);
        Theorem("Decl-"+cnt+"-"+farg1,seq,Nil,"")
      },seqs,List.range(1,seqs.length+1))});

  /**
   * Declaration axiom ⊢ pre → (call ≡ body). For a DL body, both sides are compared by diamonds
   * over equations between var, out and result variables and fresh copies; otherwise they are
   * compared through Varprogexpr over the non-static value, var and out parameters. The call is
   * assigned to the optional result variable, and the body is wrapped by mkreturnasg with the same
   * variable.
   */
  def generate_decl_axiom(pre : Expr,decl : Procdecl,specvars : List[Xov]) : Seq =
  {
    val p = decl.proc
    val params = decl.fpl
    val Fpl(valueparams,varparams,outparams) = params
    val bdy = decl.prog
    val suc0 = if(bdy.DLp){
      var forbs = (valueparams:::varparams:::outparams)
      // The fresh copies hold the final values: the postcondition equates each var, out and result
      // variable with its copy.
      val newvarparams = DefNewSig.new_xov_list(varparams:::outparams,forbs,forbs,false)
      val optresvar = if(p.proctype.resulttype != GlobalSig.unit_type)
                      {val newresvar = Variables.get_new_var_for_type(p.proctype.resulttype,false,specvars,forbs,false)
                       forbs ::= newresvar
                       Some(newresvar)} else None
      val optresvar0 = optresvar.map(resvar =>
      {val resvar0 = DefNewSig.new_xov_list(List(resvar),forbs,forbs,false).head
       forbs ::= resvar0
       resvar0})
      val postcond = Exprfuns.mk_raw_con_equation(varparams:::outparams:::optresvar.toList,newvarparams:::optresvar0.toList)
      val call = Call(p,Apl(valueparams,varparams,outparams))
      val asgbdy = ProgConstrs.mkreturnasg(optresvar,bdy)
      val asgcall = if(optresvar.isDefined) Parasg1(List(Asg(optresvar.get,call))) else call
      FormulaPattern.Equiv(
            Diae(asgcall,postcond,ExceptionSpecification.default_dia),
            Diae(asgbdy,postcond,ExceptionSpecification.default_dia))}
      else
      {val statvals = valueparams.filterNot(_.statxovp);
      val vrs = statvals:::varparams:::outparams
      var forbs = vrs
       val optresvar = if(p.proctype.resulttype != GlobalSig.unit_type)
       {val newresvar = Variables.get_new_var_for_type(p.proctype.resulttype,true,specvars,forbs,false)
                       forbs ::= newresvar
                       Some(newresvar)} else None
      optresvar.map(resvar =>
      {val resvar0 = DefNewSig.new_static_xov_list(List(resvar),specvars,forbs).head
       forbs ::= resvar0
       resvar0})
      val call = Call(p,Apl(valueparams,varparams,outparams))
      val asgcall = if(optresvar.isDefined) Parasg1(List(Asg(optresvar.get,call))) else call
      val asgbdy = ProgConstrs.mkreturnasg(optresvar,bdy)
      FormulaPattern.Equiv(Varprogexpr(vrs,asgcall),Varprogexpr(vrs,asgbdy))};
      // A precondition that is exactly true is left out.
      val suc = if(pre==GlobalSig.true_op) suc0 else FormulaPattern.Imp(pre,suc0)
      Seq(Nil,List(suc))
  }
}
