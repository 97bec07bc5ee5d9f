/*
 * Builds a machine view of a data ASM specification: a case class holding procedure declarations,
 * state variable lists and submachines, and a companion that converts specs into it. The
 * initialization and optional recovery procedures are extracted once, at construction. The
 * procedure lists, state unions and invariants are recomputed on every call and recurse into the
 * submachines selected by name. The companion unwraps wrapper specs until it reaches an OOSpec,
 * then copies its fields and gathers the type parameters.
 */
package kiv.parser

import scala.annotation.tailrec

import kiv.spec._
import kiv.prog._
import kiv.expr._
import kiv.dataasm._

import kivbasic.util.Primitive._
import kivbasic.util.ScalaExtensions._
import kivbasic.util.Typeerror

case class Machine1(name:Symbol,asmtypeparams:List[TyOv],
                   decllist:List[Opdeclaration0],threadid:Option[Xov],crash:CrashSpecification,
                   dataasmtype:DataASMType,
		   state:List[Xov],localstate:List[Xov],ghoststate:List[Xov], 
                   options:List[DataASMOption],availablesubmachines:List[Machine1], usedsubmachines:List[Symbol]) 
extends ApplyMappingMachine1 with ApplyMorphismMachine1 {
  /**
   * Evaluated at construction, so building a Machine1 whose declarations lack an initialization
   * operation throws Typeerror immediately.
   */
  val initproc:ProcRestricted = getInitProc

  /**
   * Takes the first declaration typed InitializationOperation and pairs its procedure with that
   * operation's condition.
   */
  private def getInitProc = decllist collectFirst
  		{case Opdeclaration0(_,Procdecl(proc,_,_),InitializationOperation(condition),_,_) => ProcRestricted(proc,condition) } getOrElse
  		(throw Typeerror("Internal error in Machine: initialization procedure not found"))

  val recproc:Option[ProcRestricted] = getRecoveryProc

  private def getRecoveryProc = {
    val opdecls = decllist.filterType[Opdeclaration0]
    // Only the first recovery declaration is used; if there is none the result is None rather than
    // an error.
    val optrecdecl = opdecls.find(_.decltype match { case _:RecoveryOperation => true; case _ => false })
    optrecdecl.map(recdecl => ProcRestricted(recdecl.declprocdecl.proc,
      recdecl.decltype.asInstanceOf[RecoveryOperation].condition))
  }
 
  def procedures = detunion(interface,internal)
  
  def interface : List[Proc]= {
    val opdecls = decllist.filterType[Opdeclaration0]
    val interfaces =
      opdecls.filter(_.isInterface).map(_.declprocdecl.proc)
    // Result order is fixed: the init procedure first, then the recovery procedure if present,
    // then interface procedures in declaration order.
    initproc.proc :: ( recproc.toList.map(_.proc) ::: interfaces)
  }
  
  def internal =  {
    val opdecls = decllist.filterType[Opdeclaration0]
    opdecls.filter(_.isInternal).map(_.declprocdecl.proc)  
  }
  
  /**
   * The .get throws NoSuchElementException when proc belongs to no declaration.
   */
  def declarationOf(proc:Proc) = decllist.find(_.declprocdecl.proc==proc).get
  
  def invariants = RGIDefinitions.invariants(dataasmtype,submachines,AllFormulas)
  def namedInvariants = RGIDefinitions.namedInvariants(dataasmtype,submachines,AllFormulas)
  def invariant = RGIDefinitions.invariant(dataasmtype,submachines,AllFormulas)
  def invariantTheorems:List[NamedExpr] = detunion(detunion(dataasmtype.invariants,dataasmtype.establishedInvariants),submachines flatMap (_.invariantTheorems))
  def unquantifiedGuarantee = DataASMType.toPrePostFormula(RGIDefinitions.unquantifiedGuarantee(this))

  def localState = state
  /**
   * Recursive: each used submachine contributes its own local state plus the state of its own
   * submachines, so variables from every nesting depth are collected.
   */
  def globalSubState : List[Xov] = (submachines flatMap (subm => detunion_eq(subm.localState,subm.globalSubState)))
  def globalState = detunion_eq(localState,globalSubState)

  //ghost state
  def localGhostState = ghoststate
  def globalSubGhostState : List[Xov] = (submachines flatMap (subm => detunion_eq(subm.localGhostState,subm.globalSubGhostState)))
  def globalGhostState = detunion_eq(localGhostState,globalSubGhostState)

  def localFullState = detunion_eq(state,ghoststate)
  def globalSubFullState : List[Xov] = (submachines flatMap (subm => detunion_eq(subm.localFullState,subm.globalSubFullState)))
  def globalFullState = detunion_eq(localFullState,globalSubFullState)

  /**
   * threadid.toSet is empty when there is no thread id, so nothing is removed; otherwise that one
   * variable is dropped.
   */
  def localFullStateWithoutTid = localFullState filterNot threadid.toSet
  def globalSubFullStateWithoutTid : List[Xov] = (submachines flatMap (subm => detunion_eq(subm.localFullStateWithoutTid,subm.globalSubFullStateWithoutTid)))
  def globalFullStateWithoutTid = detunion_eq(localFullStateWithoutTid,globalSubFullStateWithoutTid)
  
  /**
   * Keeps the available machines whose name is listed in usedsubmachines, in availablesubmachines
   * order; a used name with no matching available machine yields nothing.
   */
  def submachines : List[Machine1]= availablesubmachines filter (p => usedsubmachines contains p.name) 
  def transitiveSubmachines : List[Machine1] = detunion(submachines,submachines flatMap (_.transitiveSubmachines))
  def getAvailablesubmachinesRecursively : List[Machine1] = {
    var r : List[Machine1] = List()
		// Each child's recursive list is prepended to r, so later children come first. With
		// children A and B the result is this, A, B, then B's list, then A's list. Each of those
		// lists begins with the child itself, so entries repeat.
		availablesubmachines foreach (s => (r = (s.getAvailablesubmachinesRecursively) ::: r))
    List(this) ::: (availablesubmachines ::: r)
  }
}

/* note that asmtypeparams may now contain type parameters that are not free in the machine. */
    
object Machine1 {
  def machineOf(spec:OOSpec) = {
                                    val name = spec.name
                                    val decllist = spec.decllist
                                    val threadid = spec.threadid
                                    val crash = spec.crash
                                    val dataasmtype = spec.dataasmtype
                                    val state = spec.state
                                    val localstate = spec.localstate
                                    val ghoststate = spec.ghoststate
                                    val options = spec.options
                                    // The recursively available submachines are stored, but
                                    // usedmachines below searches only the direct ones.
                                    val availablesubmachines = spec.availableSubmachinesRecursively
                                    val usedsubmachines = spec.usedsubmachines
                                    // The .get throws if a used name is not among the directly
                                    // available submachines.
                                    val usedmachines = usedsubmachines.map(name => spec.availablesubmachines_direct.find(_.name==name).get)
                                    // Type parameters are the type variables of every state, local
                                    // and ghost variable, joined with the asmtypeparams of each
                                    // used machine.
                                    val asmtypeparams = detunion_eq(detunionmap_eq((x:Xov) => x.typ.vars_of_type,state++localstate++ghoststate),
                                                                    detunionmap_eq((m:Machine1) => m.asmtypeparams,usedmachines))
                                    Machine1(name,asmtypeparams,decllist,threadid,crash,dataasmtype,
                                    state,localstate,ghoststate,
                                    options,availablesubmachines,usedsubmachines)
                                   }
  
  /**
   * Like spec2machine, but throws Typeerror for a spec that yields no machine.
   */
  def spec2machine_safe(s:Spec) : Machine1 = spec2machine(s) getOrElse (throw Typeerror(s + " cannot be converted to machine"))

  @tailrec
  def spec2machine(s:Spec) : Option[Machine1] = s match {
    case ooact:OOSpec => Some(machineOf(ooact))
    case reduced:ReducedDataASMSpec => spec2machine(reduced.reduceddataasm)
    case renaming:DataASMRenamingSpec => spec2machine(renaming.renamedASM)
    case refinement:DataASMRefinementSpec7 => spec2machine(refinement.exportspec)
    case reduction:DataASMReductionSpec6 => spec2machine(reduction.basespec)
    case _ => None
  }
}
