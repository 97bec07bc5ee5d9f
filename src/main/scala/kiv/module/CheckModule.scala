/*
 * Checks that specifications and state modules are well formed and builds the resulting Module or
 * StateModule1. Violations are reported as a Typeerror or Parsererror, with a source location
 * where the parser supplied one. check_same_parameter compares the parameters of two specs and
 * returns messages instead of throwing, while mkmodule only inspects the shape of an instantiated
 * spec. mkstatemodule first lets is_destructive_statemodule choose between immutable and
 * destructive (heap-based) data, then validates each abstraction relation and its equality,
 * cloning and freeing procedures, and finally hands the operation mappings to check_op_destructive
 * or check_opprocs_immutable. Expected procedure types are written in export sorts and translated
 * to implementation types with applyabsrels before they are compared with the declared ones.
 */
package kiv.module

import kiv.expr.*
import kiv.parser.{PreAbsRelation, PreOpProcRep}
import kiv.printer.Prettyprint.{pp, xpp}
import kiv.prog.Procdecl
import kiv.signature.GlobalSig
import kiv.spec.{DataASMSpec8, EnrichedSpec4, InstantiatedSpec5, Spec, Theorem}
import kivbasic.util.Primitive.{detdifference, detdifference_eq, set_equal_eq}
import kivbasic.util.*

object CheckModule {

	/** Given an exported and an imported specification, computes the list of parameter errors
	  * (parameters in export, but not in import, parameter in import, but not in export).
	  * @param exp exported (original) specification
	  * @param imp imported specification
	  * @return error messages
	  * */
  def check_same_parameter(exp : Spec, imp : Spec) : List[String] = {
	  val exp_parsorts = exp.specparamsorts
	  val imp_parsorts = imp.specparamsorts
	  // Each category is diffed in both directions, so an item found only in exp lands in the
	  // exp_imp list and one found only in imp lands in the imp_exp list.
	  val exp_imp_sorts = detdifference_eq(exp_parsorts,imp_parsorts)
	  val imp_exp_sorts = detdifference_eq(imp_parsorts,exp_parsorts)
    val exp_parconsts = exp.specparamconsts
    val imp_parconsts = imp.specparamconsts
    val exp_imp_consts = detdifference_eq(exp_parconsts,imp_parconsts)
    val imp_exp_consts = detdifference_eq(imp_parconsts,exp_parconsts)
    val exp_parfcts = exp.specparamfcts
    val imp_parfcts = imp.specparamfcts
    val exp_imp_fcts = detdifference_eq(exp_parfcts,imp_parfcts)
    val imp_exp_fcts = detdifference_eq(imp_parfcts,exp_parfcts)
    val exp_parprds = exp.specparamprds
    val imp_parprds = imp.specparamprds
    val exp_imp_prds = detdifference_eq(exp_parprds,imp_parprds)
    val imp_exp_prds = detdifference_eq(imp_parprds,exp_parprds)
    val exp_paraxioms = exp.specparamaxioms
	  val imp_paraxioms = imp.specparamaxioms
    // Axioms are matched with equal_mod_renaming rather than detdifference_eq, so two axioms that
    // differ only by renaming count as the same. An axiom is reported only if no axiom on the
    // other side matches it.
    val exp_imp_axioms = exp_paraxioms.filterNot(eax => imp_paraxioms.exists(ax => eax.equal_mod_renaming(ax)))
    val imp_exp_axioms = imp_paraxioms.filterNot(iax => exp_paraxioms.exists(ax => iax.equal_mod_renaming(ax)))
	  // Each of the ten checks contributes either an empty list or one message, and flatten drops
	  // the empty ones. The result therefore has at most ten entries and is Nil exactly when
	  // sorts, constants, functions, predicates and axioms agree in both directions. Sorts are
	  // printed by sortsym, operations by opsym and axioms as a whole.
	  List(if (exp_imp_sorts.isEmpty) Nil else
		    List("The following parameter sorts are in the export, but not in the import\n"
          + pp(exp_imp_sorts.map(_.sortsym)) + "\n"),
      if (imp_exp_sorts.isEmpty) Nil else
        List("The following parameter sorts are in the import, but not in the export\n"
          + pp(imp_exp_sorts.map(_.sortsym)) + "\n"),
      if (exp_imp_consts.isEmpty) Nil else
        List("The following parameter constants are in the export, but not in the import\n"
          + pp(exp_imp_consts.map(_.opsym)) + "\n"),
      if (imp_exp_consts.isEmpty) Nil else
        List("The following parameter constants are in the import, but not in the export\n"
          + pp(imp_exp_consts.map(_.opsym)) + "\n"),
      if (exp_imp_fcts.isEmpty) Nil else
        List("The following parameter functions are in the export, but not in the import\n"
          + pp(exp_imp_fcts.map(_.opsym)) + "\n"),
      if (imp_exp_fcts.isEmpty) Nil else
        List("The following parameter functions are in the import, but not in the export\n"
          + pp(imp_exp_fcts.map(_.opsym)) + "\n"),
      if (exp_imp_prds.isEmpty) Nil else
        List("The following parameter predicates are in the export, but not in the import\n"
          + pp(exp_imp_prds.map(_.opsym)) + "\n"),
      if (imp_exp_prds.isEmpty) Nil else
        List("The following parameter predicates are in the import, but not in the export\n"
          + pp(imp_exp_prds.map(_.opsym)) + "\n"),
      if (exp_imp_axioms.isEmpty) Nil else
        List("The following parameter axioms are in the export, but not in the import\n"
          + pp(exp_imp_axioms) + "\n"),
      if (imp_exp_axioms.isEmpty) Nil else
        List("The following parameter axioms are in the import, but not in the export\n"
          + pp(imp_exp_axioms) + "\n")
	  ).flatten

  }

  /**
   * Create a new module from a given instantiated spec. Throws a type error if the spec
   * does not have the required simple form.
   * @param modulespec instantiated spec
   * @param theoremlist list of theorems given with the spec
   * @return module that can deliver on the given instantiated spec
   */
  def mkmodule(modulespec : InstantiatedSpec5, theoremlist : List[Theorem]) : Module = {

    //we first check if we really can make this typ of module
    modulespec.parameterspeclist match {
      // The spec must not be parameterized, so any parameter spec rejects it.
      case Nil => ()
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    //this is for now only possible for a single actualspec
    val implspec = modulespec.actualspeclist match {
      // Exactly one actual spec is accepted; zero or several throw the same error.
      case List(implspec) => implspec
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    //the implementation spec has to be an enriched spec
    if(!implspec.enrichedspecp) throw Typeerror(List("dynamic type error in mkmodule"))

    // The enriched spec must enrich exactly one spec.
    implspec.speclist match {
      case List(_) => ()
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    // It must also add no axioms of its own.
    implspec.axiomlist match {
      case Nil => ()
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    // It may have no entries in cgenlist either.
    implspec.cgenlist match {
      case Nil => ()
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    //the comment lists of the csignature must be empty
    val implcsig = implspec.csignature
    (implcsig.sortcommentlist, implcsig.constcommentlist, implcsig.fctcommentlist, implcsig.prdcommentlist) match {
      // All four comment lists must be empty together; a single non-empty list is enough to reject
      // the spec.
      case (Nil, Nil, Nil, Nil) => ()
      case _ => throw Typeerror(List("dynamic type error in mkmodule"))
    }

    //now we can create the module
    Module(modulespec, theoremlist)
  }

  //FIXME: move function somewhere probably
  def applyabsrels(ty: Type, absrels: List[AbstractionRelation]): Type = absrels.find({absrel1 => absrel1.exportpolysort == ty}) match {
    // The first abstraction relation whose export sort equals ty as a whole wins, and its
    // implementing type replaces ty. Types are not rewritten inside, so with S mapped to T, S
    // becomes T, but a type merely built from S and not equal to it is returned unchanged.
    case Some(absrel) => absrel.impltype
    // Types without a relation, such as bool or unit, pass through unchanged.
    case None => ty
  }

  /**
   * Check if `ty` is a heap type which we'd like to pass to the heap predicate. For the moment, this can only be `Heap[_]` or `Map[_]`.
   */
  def isHeapType(ty: Type): Boolean = {
    (ty.tyapp && ty.tyco.tycosym.name == "Heap" && ty.tyco.tycoarity == 1) || (ty.tyapp && ty.tyco.tycosym.name == "Map" && ty.tyco.tycoarity == 2)
  }

  /**
   * Validates an enriched spec as a state module implemented by a data ASM spec, throwing on the
   * first violation found, and otherwise returns StateModule1 built from the unchanged inputs.
   * optpreabsrels and optpreopprocreplist, when given, must run parallel to absrels and
   * opprocreplist, because their entries are looked up by the same index to attach source
   * locations. When they are None, errors carry no location.
   */
  def mkstatemodule(enrspec : EnrichedSpec4, absrels: List[AbstractionRelation], opprocreplist: List[OpProcRep], optpreabsrels: Option[List[PreAbsRelation]], optpreopprocreplist: Option[List[PreOpProcRep]]) : StateModule1 = {
    // The enriched spec must be built on exactly two specs, the second being the DataASMSpec8 that
    // provides the state and procedure declarations. Any other shape raises a scala.MatchError,
    // because the match has no fallback case.
    val importspec = enrspec.speclist match {
	  	case List(_,importspec: DataASMSpec8) => importspec
	  }
	  // State variables are later stripped from procedure parameter lists, and they are the only
	  // free variables an abstraction formula may use.
	  val statevars = importspec.state

    // Only interface declarations of the import can implement equality, cloning, freeing or
    // operations; other declarations are never looked up.
    val importinterfacedecls = importspec.decllist.filter(p => p.isInterface)

    // whether the state module handles destructive data is decided (and invalid inputs are
    // rejected) by is_destructive_statemodule
    val is_destructive = is_destructive_statemodule(opprocreplist, optpreopprocreplist)

    // Each abstraction relation is checked in turn, and ix selects the matching pre-parsed
    // relation so that errors point at its source.
    for ((absrel, ix) <- absrels.zipWithIndex) {
      // This is the location of the abstraction formula, if the parser recorded one.
      val optabsfmaloc = if (optpreabsrels.isEmpty) None else optpreabsrels.get(ix).preabsfma.locations.headOption
      // The implementing type may use only type variables that occur in the export sort. For
      // example, an export sort over a with an implementing type over a and b fails, and b is
      // reported.
      val extratypevars = detdifference(absrel.impltype.vars_of_type, absrel.exportpolysort.vars_of_type)
      if (!extratypevars.isEmpty) throw Typeerror("implementing type  " + xpp(absrel.impltype) + " for " + xpp(absrel.exportpolysort) + " has extra type variables " + extratypevars.map(xpp).mkString(","), optabsfmaloc)

      val absfma = absrel.absfma
      // The relation must be a lambda, and the type of its body decides below whether a heap
      // argument is involved.
      if (!absfma.lambdap) throw Typeerror("abstraction relation " + xpp(absfma) + " should be a lambda-expression", optabsfmaloc)
      val lambdaresty = absfma.lambdaexpr.typ

      // The lambda takes exactly two parameters, an export value first and an implementation value
      // second. The whole type list is compared, so both order and count matter.
      if (absfma.vl.map(x => x.typ) != List(absrel.exportpolysort, absrel.impltype))
        throw Typeerror("abstraction relation " + xpp(absfma) + " should be lambda-expression with two parameters " + "of types " + xpp(absrel.exportpolysort) + ", " + xpp(absrel.impltype))

      // type checking of abstraction relation for different kinds of statemodules

      absrel.optheap match {
	      // type checking for immutable data (no heap argument given)
        case None =>
          // Without a heap, the body itself is the relation and must be boolean.
          if (lambdaresty != GlobalSig.bool_type)
            throw Typeerror("body " + xpp(absfma.lambdaexpr) + " of abstraction relation must be of type Bool (or a heap argument must be given)")
        // type checking for destructive data (heap variable given)
        case Some(heapexpr) =>
          // make sure the function has a single, properly typed heap argument
          if (!isHeapType(heapexpr.typ))
            // The accepted heap types are applications of a type constructor named Heap with one
            // argument or named Map with two.
            throw Typeerror("heap argument " + xpp(heapexpr) + " of abstraction relation must be of type Heap[_] or Map[_]")

          // Only destructive modules must declare a heap predicate. It is searched among the
          // variables of the state module's own signature and is found only if its type is the
          // same object as heappredtype, since eq compares references rather than structure.
          if (is_destructive) {
            // make sure the state module defines a heap predicate matching the type of heapexpr
            val heappredtype = Type.mkfuntype(List(heapexpr.typ), GlobalSig.bool_type);
            if (!enrspec.csignature.varcommentlist.exists({case (v, _) => v.typ eq heappredtype}))
              throw Typeerror("statemodule should define a heap predicate of type " + xpp(heappredtype) + " for abstraction relation " + xpp(absrel.absfma))
          }

          // also make sure that the given expression actually returns a valid heap predicate
          val expectedfunty = Type.mkfuntype(List(heapexpr.typ), GlobalSig.bool_type)
          // With a heap, the body must map the heap to bool, so heap type H gives expected body
          // type H → bool. This holds for destructive and immutable modules alike.
          if (lambdaresty != expectedfunty)
            throw Typeerror("body " + xpp(absfma.lambdaexpr) + " of abstraction relation must have type " + xpp(expectedfunty) + " to match type of heap argument");
      }

      // Cloning and freeing procedures are rejected in immutable modules, so the checks below only
      // meet them in destructive ones.
      if(!is_destructive){
        // immutable data should not have cloning or freeing operation
        if(!absrel.optcloneproc.isEmpty)
          throw Typeerror("abstraction relation " + xpp(absfma) + " cannot have a cloning operation in non-mutating statemodule")
        if(!absrel.optfreeproc.isEmpty)
          throw Typeerror("abstraction relation " + xpp(absfma) + " cannot have a freeing operation in non-mutating statemodule")
      }

      // Any free variable of the relation outside the import's state variables is rejected, so the
      // relation can depend only on its two lambda parameters and the state.
      val extravars = detdifference(absfma.free, statevars)
      if (!extravars.isEmpty)
      throw Typeerror("abstraction relation " + xpp(absfma) + " has free variables " + extravars.map(xpp).mkString(", ") + " that are not state variables", optabsfmaloc)

      //now we want to check the procedures given in the absrel
      //we do this by going through things step by step:
      //is the procedure declared
      //does the signature of the declaration match the expected signature

      if(!absrel.opteqproc.isEmpty) {
        val eqProc = absrel.opteqproc.get
        // The location comes from the pre-parsed relation's equality procedure. When pre-parsed
        // relations are given, each one must carry an equality procedure wherever the
        // corresponding absrel does.
        val opteqloc = if (optpreabsrels.isEmpty) None else Some(optpreabsrels.get(ix).opteqproc.get.preprocloc)
        // The implementation is the interface declaration whose declared procedure equals the
        // named one.
        val optimportdecl = importinterfacedecls.find(p => p.declproc == eqProc)
        if (optimportdecl.isEmpty) {
          throw Typeerror("No declaration for procedure " + eqProc.procsym.name + " implementing equality for " + xpp(absrel.exportpolysort), opteqloc)
        }
        val implemdecl = optimportdecl.get.declprocdecl

        //extract the types of the declarations, remove the statevars as they cause the additional input of the state
        val givenvalparams = implemdecl.fpl.fvalueparams.filterNot(statevars.contains).map(x => x.typ)
        val givenvarparams = implemdecl.fpl.fvarparams.filterNot(statevars.contains).map(x => x.typ)
        val givenoutparams = implemdecl.fpl.foutparams.filterNot(statevars.contains).map(x => x.typ)
        // The declared result type is compared as it stands, while the expected one may be
        // adjusted below.
        val givenresulttype = implemdecl.proc.proctype.resulttype

        val exportsort = absrel.exportpolysort
        // equality takes two values of the export sort and returns a boolean
        val expectedavalparams = List(exportsort, exportsort)
        val expectedavarparams: List[Type] = List()
        val expectedaoutparams0: List[Type] = List()
        val expectedaresulttype0 = GlobalSig.bool_type
        // If the implementation returns unit but a non-unit result is expected, that result is
        // expected as a trailing out parameter instead. For example, an expected bool result with
        // a unit-returning procedure gives expected out params [bool] and result unit.
        val (expectedaoutparams, expectedaresulttype) = if (givenresulttype == GlobalSig.unit_type && !(expectedaresulttype0 == GlobalSig.unit_type)) (expectedaoutparams0 :+ expectedaresulttype0, GlobalSig.unit_type) else (expectedaoutparams0, expectedaresulttype0)
        // Expected types are phrased in export sorts and converted to implementation types here.
        // With export sort S implemented by T, the expected value params become [T, T].
        val expectedvalparams = expectedavalparams.map(x => applyabsrels(x, absrels))
        val expectedvarparams = expectedavarparams.map(x => applyabsrels(x, absrels))
        val expectedoutparams2 = expectedaoutparams.map(x => applyabsrels(x, absrels))
        val expectedresulttype2 = applyabsrels(expectedaresulttype, absrels)

        //check if the parameters from the implementation match the expectation
        if(givenvalparams != expectedvalparams){
          // A count mismatch is reported before a type mismatch, so the type message appears only
          // when the lengths agree.
          if(givenvalparams.length != expectedvalparams.length)
            throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should get " + expectedvalparams.length + " value parameters (excluding state params)\n, but gets " + givenvalparams.length, opteqloc)
          throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should have value parameters (excluding state params) of types\n" + expectedvalparams.map(xpp).mkString(", ") + "\nvalue parameters, but gets parameters of types\n"  + givenvalparams.map(xpp).mkString(", "), opteqloc)
        }

        if(givenvarparams != expectedvarparams){
          if(givenvarparams.length != expectedvarparams.length)
            throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should get " + expectedvarparams.length + " reference parameters (excluding state params)\n, but gets " + givenvarparams.length, opteqloc)
          throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should have reference parameters (excluding state params) of types\n" + expectedvarparams.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n"  + givenvarparams.map(xpp).mkString(", "), opteqloc)
        }

        if(givenoutparams != expectedoutparams2){
          if(givenoutparams.length != expectedoutparams2.length)
            throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should get " + expectedoutparams2.length + " output parameters (excluding state params)\n, but gets " + givenoutparams.length, opteqloc)
          throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should have output parameters (excluding state params) of types\n" + expectedoutparams2.map(xpp).mkString(", ")  + "\nreference parameters, but gets parameters of types\n"  + givenoutparams.map(xpp).mkString(", "), opteqloc)
        }

        // The result type is checked last. Each list is compared in order, so reordered parameters
        // fail even when the same types are present.
        if(givenresulttype != expectedresulttype2){
          throw Typeerror("Procedure " + eqProc.procsym.name + " implementing equality for " + exportsort + " should have return type\n" + xpp(expectedresulttype2) + ",\nbut has return type\n" + xpp(givenresulttype), opteqloc)
        }
      }

      // A clone procedure takes one value of the export sort and returns a value of that sort.
      // With S implemented by T, it must accept [T] and either return T or return unit with a
      // single out parameter of type T.
      if(!absrel.optcloneproc.isEmpty) {
        val cloneProc = absrel.optcloneproc.get
        val optcloneloc = if (optpreabsrels.isEmpty) None else Some(optpreabsrels.get(ix).optcloneproc.get.preprocloc)
        val optimportdecl = importinterfacedecls.find(p => p.declproc == cloneProc)
        if (optimportdecl.isEmpty) {
          throw Typeerror("No declaration for procedure " + cloneProc.procsym.name + " implementing cloning for " + xpp(absrel.exportpolysort), optcloneloc)
        }
        val implemdecl = optimportdecl.get.declprocdecl

        //extract the types of the declarations, remove the statevars as they cause the additional input of the state
        val givenvalparams = implemdecl.fpl.fvalueparams.filterNot(statevars.contains).map(x => x.typ)
        val givenvarparams = implemdecl.fpl.fvarparams.filterNot(statevars.contains).map(x => x.typ)
        val givenoutparams = implemdecl.fpl.foutparams.filterNot(statevars.contains).map(x => x.typ)
        val givenresulttype = implemdecl.proc.proctype.resulttype

        val exportsort = absrel.exportpolysort
        val expectedavalparams = List(exportsort)
        val expectedavarparams: List[Type] = List()
        val expectedaoutparams0: List[Type] = List()
        val expectedaresulttype0 = absrel.exportpolysort
        val (expectedaoutparams, expectedaresulttype) = if (givenresulttype == GlobalSig.unit_type && !(expectedaresulttype0 == GlobalSig.unit_type)) (expectedaoutparams0 :+ expectedaresulttype0, GlobalSig.unit_type) else (expectedaoutparams0, expectedaresulttype0)
        val expectedvalparams = expectedavalparams.map(x => applyabsrels(x, absrels))
        val expectedvarparams = expectedavarparams.map(x => applyabsrels(x, absrels))
        val expectedoutparams2 = expectedaoutparams.map(x => applyabsrels(x, absrels))
        val expectedresulttype2 = applyabsrels(expectedaresulttype, absrels)

        //check if the parameters from the implementation match the expectation
        if(givenvalparams != expectedvalparams){
          if(givenvalparams.length != expectedvalparams.length)
            throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should get " + expectedvalparams.length + " value parameters (excluding state params)\n, but gets " + givenvalparams.length, optcloneloc)
          throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should have value parameters (excluding state params) of types\n" + expectedvalparams.map(xpp).mkString(", ") + "\nvalue parameters, but gets parameters of types\n"  + givenvalparams.map(xpp).mkString(", "), optcloneloc)
        }

        if(givenvarparams != expectedvarparams){
          if(givenvarparams.length != expectedvarparams.length)
            throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should get " + expectedvarparams.length + " reference parameters (excluding state params)\n, but gets " + givenvarparams.length, optcloneloc)
          throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should have reference parameters (excluding state params) of types\n" + expectedvarparams.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n"  + givenvarparams.map(xpp).mkString(", "), optcloneloc)
        }

        if(givenoutparams != expectedoutparams2){
          if(givenoutparams.length != expectedoutparams2.length)
            throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should get " + expectedoutparams2.length + " output parameters (excluding state params)\n, but gets " + givenoutparams.length, optcloneloc)
          throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should have output parameters (excluding state params) of types\n" + expectedoutparams2.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n"  + givenoutparams.map(xpp).mkString(", "), optcloneloc)
        }

        if(givenresulttype != expectedresulttype2){
          throw Typeerror("Procedure " + cloneProc.procsym.name + " implementing cloning for " + exportsort + " should have return type\n" + xpp(expectedresulttype2) + ",\nbut has return type\n" + xpp(givenresulttype), optcloneloc)
        }
      }

      // A free procedure takes one value of the export sort and returns unit. Since unit is
      // already expected, the result is never shifted into an out parameter, so the procedure must
      // have no out parameters at all.
      if(!absrel.optfreeproc.isEmpty) {
        val freeProc = absrel.optfreeproc.get
        val optfreeloc = if(optpreabsrels.isEmpty) None else Some(optpreabsrels.get(ix).optfreeproc.get.preprocloc)
        val optimportdecl = importinterfacedecls.find(p => p.declproc == freeProc)
        if (optimportdecl.isEmpty) {
          throw Typeerror("No declaration for procedure " + freeProc.procsym.name + " implementing free for " + xpp(absrel.exportpolysort), optfreeloc)
        }
        val implemdecl = optimportdecl.get.declprocdecl

        //extract the types of the declarations, remove the statevars as they cause the additional input of the state
        val givenvalparams = implemdecl.fpl.fvalueparams.filterNot(statevars.contains).map(x => x.typ)
        val givenvarparams = implemdecl.fpl.fvarparams.filterNot(statevars.contains).map(x => x.typ)
        val givenoutparams = implemdecl.fpl.foutparams.filterNot(statevars.contains).map(x => x.typ)
        val givenresulttype = implemdecl.proc.proctype.resulttype

        val exportsort = absrel.exportpolysort
        val expectedavalparams = List(exportsort)
        val expectedavarparams: List[Type] = List()
        val expectedaoutparams: List[Type] = List()
        val expectedaresulttype: Type = GlobalSig.unit_type
        val expectedvalparams = expectedavalparams.map(x => applyabsrels(x, absrels))
        val expectedvarparams = expectedavarparams.map(x => applyabsrels(x, absrels))
        val expectedoutparams2 = expectedaoutparams.map(x => applyabsrels(x, absrels))
        val expectedresulttype2 = applyabsrels(expectedaresulttype, absrels)

        //check if the parameters from the implementation match the expectation
        if(givenvalparams != expectedvalparams){
          if(givenvalparams.length != expectedvalparams.length)
            throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should get " + expectedvalparams.length + " value parameters (excluding state params)\n, but gets " + givenvalparams.length, optfreeloc)
          throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should have value parameters (excluding state params) of types\n" + expectedvalparams.map(xpp).mkString(", ") + "\nvalue parameters, but gets parameters of types\n"  + givenvalparams.map(xpp).mkString(", "), optfreeloc)
        }

        if(givenvarparams != expectedvarparams){
          if(givenvarparams.length != expectedvarparams.length)
            throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should get " + expectedvarparams.length + " reference parameters (excluding state params)\n, but gets " + givenvarparams.length, optfreeloc)
          throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should have reference parameters (excluding state params) of types\n" + expectedvarparams.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n"  + givenvarparams.map(xpp).mkString(", "), optfreeloc)
        }

        if(givenoutparams != expectedoutparams2){
          if(givenoutparams.length != expectedoutparams2.length)
            throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should get " + expectedoutparams2.length + " output parameters (excluding state params)\n, but gets " + givenoutparams.length, optfreeloc)
          throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should have output parameters (excluding state params) of types\n" + expectedoutparams2.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n"  + givenoutparams.map(xpp).mkString(", "), optfreeloc)
        }

        if(givenresulttype != expectedresulttype2){
          throw Typeerror("Procedure " + freeProc.procsym.name + " implementing free for " + exportsort + " should have return type\n" + xpp(expectedresulttype2) + ",\nbut has return type\n" + xpp(givenresulttype), optfreeloc)
        }
      }
    }

    // Each operation mapping is resolved to the interface declaration of its concrete procedure,
    // in the order of opprocreplist, so that importdecls lines up with it for the zips below.
    val importdecls = opprocreplist.map(opprocrep => {
      val optdecl = importinterfacedecls.find(p => p.declproc == opprocrep.concreteProc)
      if (optdecl.isEmpty) {
        // indexOf finds the first equal entry, so identical mappings all report the location of
        // the first one.
        throw Typeerror("No declaration for implementation procedure " + opprocrep.concreteProc.procsym.name + " for " + opprocrep.abstractOpOrProc.entrysym.name, if (optpreopprocreplist.isEmpty) None else optpreopprocreplist.get(opprocreplist.indexOf(opprocrep)).optloc)
      }
      optdecl.get.declprocdecl
    })
    //here we have a simplified check, which only checks if the op is mapped to a procedure, which
    // has the returntype of the operation and has the same parameter types as the nonstate input parameters of the op

    if(is_destructive) {
      // In destructive modules, each operation mapping is checked against its declaration one at a
      // time.
      opprocreplist.zip(importdecls).foreach {
        case (oprep: OpRep, importdecl: Procdecl) =>
          check_op_destructive(oprep, statevars, importdecl, absrels)
        case (procrep: ProcRep, _) =>
          // mapping onto procedures is not supported yet
          throw Typeerror("Procedure " + procrep.abstractProc.procsym.name + " is on the left-hand side of a mapping, which is not supported yet")
      }
    } else {
      // Immutable modules check all mappings in a single pass that also attaches locations.
      check_opprocs_immutable(opprocreplist, importdecls, optpreopprocreplist, statevars, absrels)
    }

    // The checks above either pass or throw, so StateModule1 receives the inputs unchanged.
    StateModule1(enrspec, absrels, opprocreplist)
  }

  /**
   * Checks one operation mapping of a destructive module against its implementing declaration,
   * throwing on the first mismatch. The operation's result may come back either as the procedure's
   * result or through its single var parameter, but not both.
   */
  private def check_op_destructive(oprep: OpRep, statevars: List[Xov], importdecl: Procdecl, absrels: List[AbstractionRelation]) : Unit = {
    // check for duplicate expty
    var absrelexporttypes: Set[Type] = Set()
    // Export sorts must be distinct across all relations, because applyabsrels would otherwise use
    // only the first match. This check runs again for each mapping.
    for (absrel <- absrels) {
      if (absrelexporttypes.contains(absrel.exportpolysort))
        throw Typeerror("Duplicate export type " + absrel.exportpolysort + " in abstraction relations")
      absrelexporttypes += absrel.exportpolysort
    }

    val procname = oprep.concreteProc.procsym.name
    // The formal parameters of the mapping itself may include no out params and at most one var
    // param.
    if (!oprep.fpl.foutparams.isEmpty)
      throw Typeerror("Procedure " + procname + " has out-params, which are not (yet?) supported")
    if (oprep.fpl.fvarparams.length > 1)
      throw Typeerror("Procedure " + procname + " has more than one var-param")

    // The named args of the mapping and its formal parameters must contain the same variables,
    // regardless of order.
    if (!set_equal_eq(oprep.args, oprep.fpl.allparams))
      throw Typeerror("Xovs of mapping '" + oprep.abstractOp.opstring + " -> " + procname + "' do not match")

    // The types of the mapping's parameters, translated through the relations, must equal the
    // declaration's parameter types with state variables removed, position by position.
    val conctypes = oprep.fpl.allparams.map(x => x.typ)
    val conctypes_mapped = conctypes.map(x => applyabsrels(x, absrels))
    val implemtypes = detdifference(importdecl.fpl.allparams, statevars).map(x => x.typ)
    if (conctypes_mapped != implemtypes)
      throw Typeerror("Mapped procedure " + procname + " does not have the types expected from the proc's implementation")

    val implemresulttype = importdecl.proc.resulttype
    val absttype = oprep.abstractOp.typ
    // For a function type the result is its range type, while a constant's type is its own result.
    val abstresulttype = if (absttype.funtypep) absttype.typ else absttype
    val abstresulttype_mapped = applyabsrels(abstresulttype, absrels)
    // A unit-returning procedure delivers the result in the first var param of its declaration,
    // whose type must equal the mapped abstract result. For example, an operation result S
    // implemented by T needs a var param of type T.
    if (implemresulttype == GlobalSig.unit_type) {
      importdecl.fpl.fvarparams.headOption match {
        case Some(implemvarparam) =>
          if (abstresulttype_mapped != implemvarparam.typ)
            throw Typeerror("Abstract op result type does not match mapped " + procname + "'s var-param type")
        case None =>
          throw Typeerror("Procedure " + procname + " has both no var-params and no result type")
      }
    } else {
      // With a real result type, the mapping may use no var param, and the mapped abstract result
      // must equal the declared result.
      if (oprep.fpl.fvarparams.nonEmpty)
        throw Typeerror("Procedure " + procname + ": Non-unit result type + usage of var-param is not (yet?) supported")
      if (abstresulttype_mapped != implemresulttype)
        throw Typeerror("Abstract op result type does not match mapped " + procname + "'s result type")
    }
  }

  // check opproc mapping for non-destructive data
  private def check_opprocs_immutable(opprocreplist: List[OpProcRep], importdecls: List[Procdecl], optpreopprocreplist: Option[List[PreOpProcRep]], statevars: List[Xov], absrels: List[AbstractionRelation]) : Unit = {
    // Check params, will throw typeerror if any
    for ((opprocrep, implemdecl) <- opprocreplist.zip(importdecls)) {
      // Locations are taken by the mapping's position in opprocreplist, as in mkstatemodule.
      val optloc = if (optpreopprocreplist.isEmpty) None else optpreopprocreplist.get(opprocreplist.indexOf(opprocrep)).optloc

      // State variables are excluded, so only the explicit inputs and outputs are compared.
      val givenvalparams = implemdecl.fpl.fvalueparams.filterNot(statevars.contains).map(x => x.typ)
      val givenvarparams = implemdecl.fpl.fvarparams.filterNot(statevars.contains).map(x => x.typ)
      val givenoutparams = implemdecl.fpl.foutparams.filterNot(statevars.contains).map(x => x.typ)
      val givenresulttype = implemdecl.proc.proctype.resulttype

      //assumption: the procedure is mapped to the same type and constant mentioned in the rhs of the ops
      val (expectedavalparams, expectedavarparams, expectedaoutparams0, expectedaresulttype0) =
        // The expected shape comes from the abstract side. An operation with a function type
        // expects its argument types as value params and its range as the result, and a constant
        // expects no params. A procedure contributes its own value, var and out param types and
        // its result.
        opprocrep.abstractOpOrProc match {
          case op: Op =>
            if (op.typ.funtypep) {
              (op.typ.typelist, List(), List(), op.typ.typ)
            } else {
              (List(), List(), List(), op.typ)
            }
          case proc: kiv.prog.Proc =>
            (proc.proctype.mvalueparams, proc.proctype.mvarparams, proc.proctype.moutparams, proc.proctype.resulttype)
        }
      // The same unit shift applies as for equality. For example, op f : S × nat → bool with S
      // implemented by T, implemented by a unit procedure, expects value params [T, nat], out
      // params [bool] and result unit.
      val (expectedaoutparams, expectedaresulttype) = if (givenresulttype == GlobalSig.unit_type && !(expectedaresulttype0 == GlobalSig.unit_type)) (expectedaoutparams0 :+ expectedaresulttype0, GlobalSig.unit_type) else (expectedaoutparams0, expectedaresulttype0)
      val expectedvalparams = expectedavalparams.map(x => applyabsrels(x, absrels))
      val expectedvarparams = expectedavarparams.map(x => applyabsrels(x, absrels))
      val expectedoutparams2 = expectedaoutparams.map(x => applyabsrels(x, absrels))
      val expectedresulttype2 = applyabsrels(expectedaresulttype, absrels)

      // For each parameter kind, counts are compared before types, and the result type comes last.
      if (givenvalparams != expectedvalparams) {
        if (givenvalparams.length != expectedvalparams.length)
          throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " for " + opprocrep.abstractOpOrProc.entrysym.name + " should get " + expectedvalparams.length + " value parameters (excluding state params)\n, but gets " + givenvalparams.length, optloc)
        throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " should have value parameters (excluding state params) of types\n" + expectedvalparams.map(xpp).mkString(", ") + "\nvalue parameters, but gets parameters of types\n" + givenvalparams.map(xpp).mkString(", "), optloc)
      }

      if (givenvarparams != expectedvarparams) {
        if (givenvarparams.length != expectedvarparams.length)
          throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " for " + opprocrep.abstractOpOrProc.entrysym.name + " should get " + expectedvarparams.length + " reference parameters (excluding state params)\n, but gets " + givenvarparams.length, optloc)
        throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " should have reference parameters (excluding state params) of types\n" + expectedvarparams.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n" + givenvarparams.map(xpp).mkString(", "), optloc)
      }

      if (givenoutparams != expectedoutparams2) {
        if (givenoutparams.length != expectedoutparams2.length)
          throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " for " + opprocrep.abstractOpOrProc.entrysym.name + " should get " + expectedoutparams2.length + " output parameters (excluding state params)\n, but gets " + givenoutparams.length, optloc)
        throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " should have output parameters (excluding state params) of types\n" + expectedoutparams2.map(xpp).mkString(", ") + "\nreference parameters, but gets parameters of types\n" + givenoutparams.map(xpp).mkString(", "), optloc)
      }

      if (givenresulttype != expectedresulttype2) {
        throw Typeerror("Implementation procedure " + opprocrep.concreteProc.procsym.name + " for " + opprocrep.abstractOpOrProc.entrysym.name + " should have return type\n" + xpp(expectedresulttype2) + ",\nbut has return type\n" + xpp(givenresulttype), optloc)
      }

    }
  }

  /**
   * Depending on opprocreplist and optpreopprocreplist, decide if mutating (i.e. destructive) data
   * should be supported by this particular statemodule. Throws a Parsererror if named args are
   * used inconsistently within the module.
   */
  def is_destructive_statemodule(opprocreplist: List[OpProcRep], optpreopprocreplist: Option[List[PreOpProcRep]]) : Boolean = {
    // This stays None until the first operation with arguments is seen, and that operation fixes
    // the mode for the whole module.
    var is_destructive: Option[Boolean] = None
    for (ass <- opprocreplist) {
      ass match {
        case oprep:OpRep =>
          // Locations are taken by index in opprocreplist.
          val optloc = if (optpreopprocreplist.isEmpty) None else optpreopprocreplist.get(opprocreplist.indexOf(oprep)).optloc

          // An operation counts as having arguments when its type has more than one type argument.
          // Only such operations can set the mode or conflict with it.
          val has_args = oprep.abstractOp.typ.typeargs.length > 1
          // Listing args is what marks a mapping as destructive.
          val lists_args = oprep.args.nonEmpty

          // Pre-processing for errors when there is a `op -> proc` object, or when one uses `args`,
          // or when one mixes the use of args within the module
          is_destructive match {
            // Once the mode is fixed, every operation with arguments must agree: destructive
            // modules require named args and immutable ones forbid them. For example, if the first
            // such op lists args, a later op with arguments but no listed args raises a
            // Parsererror.
            case Some(bool) => {
              if(bool && has_args && !lists_args) throw Parsererror("no named args for operation `" + oprep.abstractOp.opsym.name + "` in destructive state module", optloc)
              if(!bool && has_args && lists_args) throw Parsererror("named args for operation `" + oprep.abstractOp.opsym.name + "` in immutable state module", optloc)
            }
            case None => { // Save the use of args
              // Operations without arguments are skipped here, so they neither set the mode nor
              // violate it.
              if(has_args) is_destructive = Some(lists_args)
            }
          }

        case _: ProcRep => ???
      }
    }
    // If no operation has arguments, the module is treated as immutable.
    is_destructive.getOrElse(false)
  }

}
