// Plain stand-in for the generated parser of unit files (specs/<unit>/specification), in the plain syntax.
package kiv.parser

/* Entry points:
 *   UnitParser.parse_unit(text, unitname, lookup): Either[(PreSpec, Spec), PreAnyModule]
 *     lookup(name) gives the spec of another unit; Left = a specification, Right = a state module (checked by
 *     ModuleParserActions.makestatemodule / CheckModule.mkstatemodule). Errors: Parsererror / Typeerror with locations.
 *   UnitParser.unit_uses(text): the unit names a file names (export, import, using, parameter, generic, actual).
 * Syntax (a unit per file; `//` and block comments allowed; each item ends with `;`):
 *   specification NAME [using S1, S2] SECTION* end
 *   data asm NAME [using S1, ...] (SECTION but axioms | ASMSECTION)* end
 *   state module NAME export SPEC import ASM
 *     abstraction TYPE by TYPE [eq P] [clone P] [free P] : λ a, c. φ ;  operations OP -> PROC ; ...  end
 *   instantiation NAME parameter P1, ... generic G actual A1, ...
 *     mapping SORT -> TYPE [restricted by EXPR] ; OP -> EXPR ; OP -> proc P ; VAR -> VAR, ... ;  end
 * SECTION: sorts s1, s2 ;  constants c : T ;  functions f, g : T1 × T2 → T ;  predicates p : T1 × T2 ;
 *   variables x, y : T ;  procedures p(T1, T2; T3; T4) [: T] ;  axioms NAME : φ ; (or NAME : φ1, φ2 ⊢ ψ1 ;)
 *   theorems NAME : φ ;  declarations p(x, y; z; o) { PROG } ;
 * ASMSECTION: state variables x : T ;  invariants NAME : φ ;  initialize p(..) { PROG } ;  interface p(..) { PROG } ;
 *   internal p(..) { PROG } ;   (ASM operations take their parameter types from the variables; state is global)
 */

import scala.collection.mutable.ListBuffer
import kiv.expr.{Expr, Op, OpXovConstrs, TyCo, Type, Xov}
import kiv.prog.{Anydeclaration, MethodType, Proc, ProcPdlConstrs, Procdecl, Static}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.spec._
import kiv.dataasm.{InitializationOperation, InterfaceOperation, InternalOperation, Opdeclaration0}
import kiv.module.{Exprorproc, Isexpr, Isproc}
import kivbasic.printer.{StringAndLocation, SymbolAndLocation, ZeroLocation}
import kivbasic.util.{Parsererror, Typeerror}

object UnitParser {
  def parse_unit(text: String, unitname: String, lookup: String => Spec): Either[(PreSpec, Spec), PreAnyModule] =
    new UnitReader(text, unitname, lookup).unit()

  def unit_uses(text: String): List[String] = {
    val p = new Parse(null, Map.empty, null)
    p.set_input(text)
    val res = ListBuffer[String]()
    while (!p.atend) {
      val w = p.tokstr; p.next()
      if (Set("using", "export", "import", "parameter", "generic", "actual")(w)) {
        res += p.tokstr; p.next()
        while (p.is(",")) { p.next(); res += p.tokstr; p.next() }
      }
    }
    res.toList.distinct
  }
}

class UnitReader(text: String, unitname: String, lookup: String => Spec) {
  private val p = new Parse(null, Map.empty, null)
  p.set_input(text)
  private val kws = ListBuffer[StringAndLocation]()
  private var specs: List[SpecAndLocation] = Nil
  private val sorts = ListBuffer[TyCo](); private val ops = ListBuffer[Op]()
  private val vars, state = ListBuffer[Xov](); private val procs = ListBuffer[Proc]()
  private val tycodefs = ListBuffer[PreSigTyCo](); private val opdefs = ListBuffer[PreSigOp]()
  private val vardefs = ListBuffer[PreSigVar](); private val procdefs = ListBuffer[PreSigProc]()
  private val axioms, theorems = ListBuffer[PreSeqTheorem]()
  private val decls = ListBuffer[(PreRegularDeclaration, Anydeclaration)]()
  private val asmdecls = ListBuffer[(PreASMDeclaration, Opdeclaration0)]()
  private val prestate = ListBuffer[PreXov](); private val invs = ListBuffer[PreNamedInvariant]()
  private val specwords = Set("sorts", "constants", "functions", "predicates", "variables", "procedures", "axioms", "theorems")
  private val asmwords = Set("state", "invariants", "initialize", "interface", "internal")
  private val sectionwords = specwords ++ asmwords + "declarations" + "end"

  private def kw(s: String): StringAndLocation = { val k = p.expect(s); kws += k; k }
  private def item: Boolean = !sectionwords.contains(p.tokstr) && !p.atend
  private def idents(): List[SymbolAndLocation] = { val x = p.ident(); if (p.accept(",").isDefined) x :: idents() else List(x) }
  private def unitpretype = GlobalSig.unit_type.typetopretype
  private def sal(s: SymbolAndLocation) = StringAndLocation(s.sym.name, s.loc)
  private def spec(n: SymbolAndLocation): SpecAndLocation =
    try { SpecAndLocation(sal(n), lookup(n.sym.name)) }
    catch { case e: Typeerror if e.optloc.isEmpty => throw Typeerror(e.errorstringlist, Some(n.loc)) }
  private def specnames(): List[SpecAndLocation] = idents().map(spec)
  private def setsig(): Unit =
    p.psig = EnrGenspecConstrs.mk_signature(specs.map(_.spec), sorts.toList, ops.toList, (vars ++ state).toList, procs.toList)
      .toCurrentsig.toParsersig(Nil)
  private def presig = PreSignature(tycodefs.toList, opdefs.toList, vardefs.toList, procdefs.toList)
  private def xovs(l: List[PreAnyXov]): List[Xov] = l.map { case x: PreXov => x.xov; case x: PrePolyXov => x.xov }
  private def done(): Unit = { kw("end"); if (!p.atend) p.perr("end of file expected") }

  def unit(): Either[(PreSpec, Spec), PreAnyModule] = p.tokstr match {
    case "specification" => kw("specification"); Left(specification())
    case "data" => kw("data"); kw("asm"); Left(dataasm())
    case "state" => kw("state"); kw("module"); Right(statemodule())
    case "instantiation" => kw("instantiation"); Left(instantiation())
    case _ => p.perr("specification, data asm, state module or instantiation expected")
  }

  private def header(): SymbolAndLocation = {
    val name = p.ident()
    if (name.sym.name != unitname) throw Parsererror("unit " + unitname + " is named " + name.sym.name, Some(name.loc))
    if (p.is("using")) { kw("using"); specs = specnames() }
    setsig()
    name
  }

  private def specification(): (PreSpec, Spec) = {
    val name = header()
    while (!p.is("end")) section(specwords + "declarations")
    done()
    val sp = EnrGenspecConstrs.mk_enrichedspec(unitname, specs.map(_.spec), sorts.toList, ops.toList, vars.toList, procs.toList,
      axioms.toList.map(_.theorem), decls.toList.map(_._2), theorems.toList.map(_.theorem))
    (PreEnrichedSpec(sal(name), specs, presig, axioms.toList, decls.toList.map(_._1), theorems.toList, kws.toList), sp)
  }

  private def section(allowed: Set[String]): Unit = {
    if (!allowed(p.tokstr)) p.perr("one of " + allowed.mkString(", ") + " expected")
    val k = kw(p.tokstr)
    k.str match {
    case "sorts" =>
      for (s <- idents()) { sorts += Type.mkrawtyco(s.sym, 0); tycodefs += PreSigTyCo(s, 0) }
      p.expect(";"); setsig()
    case w @ ("constants" | "functions" | "predicates") =>
      while (item) {
        val names = idents(); p.expect(":"); val pt = p.parse_pretype(); p.expect(";")
        val ty0 = p.pretypetotype(pt)
        val ty = if (w != "predicates") ty0 else Type.mkfuntype(if (ty0.tupletypep) ty0.typeargs else List(ty0), GlobalSig.bool_type)
        for (n <- names) { val op = OpXovConstrs.mkcachedop(n.sym, ty, 0, None); ops += op; opdefs += PreSigOp(n, 0, pt, op, None, "") }
      }
      setsig()
    case "variables" => vardecls(vars, false)
    case "state" => kw("variables"); vardecls(state, true)
    case "procedures" =>
      while (item) {
        val n = p.ident(); p.expect("(")
        val vals = types(); p.expect(";"); val refs = types(); p.expect(";"); val outs = types(); p.expect(")")
        val res = if (p.accept(":").isDefined) p.parse_pretype() else unitpretype
        p.expect(";")
        val mt = MethodType(vals.map(p.pretypetotype), refs.map(p.pretypetotype), outs.map(p.pretypetotype), p.pretypetotype(res), Static)
        procs += ProcPdlConstrs.mkcachedproc(n.sym, mt, true)
        procdefs += PreSigProc(n, PreMethodType(vals, refs, outs, res, Static))
      }
      setsig()
    case w @ ("axioms" | "theorems") =>
      while (item) {
        val n = p.ident(); p.expect(":")
        val l1 = p.parse_preexprs()
        val (ant, suc) = if (p.accept("⊢").isDefined) (l1, p.parse_preexprs()) else (Nil, l1)
        p.expect(";")
        val thm = Theorem(n.sym.name, Seq(ant.map(fma), suc.map(fma)), Nil, "")
        (if (w == "axioms") axioms else theorems) += PreSeqTheorem(sal(n), ant, suc, thm)
      }
    case "declarations" =>
      while (item) {
        val n = p.ident()
        val pd = procdecl(preproc(n), p.parse_prefpl())
        val pre = PreRegularDeclaration(sal(n), pd, StringAndLocation("", ZeroLocation))
        decls += ((pre, p.preAnydeclarationToAnydeclaration(pre)))
      }
    case "invariants" =>
      while (item) { val n = p.ident(); p.expect(":"); val f = p.parse_preexpr(); p.expect(";"); fma(f); invs += PreNamedInvariant(sal(n), f) }
    case "initialize" | "interface" | "internal" =>
      val n = p.ident(); val fpl = p.parse_prefpl()
      procs += ProcPdlConstrs.mkcachedproc(n.sym, MethodType(xovs(fpl.fvalueparams).map(_.typ), xovs(fpl.fvarparams).map(_.typ),
        xovs(fpl.foutparams).map(_.typ), GlobalSig.unit_type, Static), true)
      setsig()
      val pd = procdecl(preproc(n), fpl)
      asmdecls += ((PreASMDeclaration(sal(n), pd, PreOperationKind(k), unitpretype), asmdecl(k.str, n.sym.name, p.preprocdeclToProcdecl(pd))))
  }}

  private def asmdecl(kind: String, name: String, pd: Procdecl): Opdeclaration0 = kind match {
    case "initialize" => Opdeclaration0(name, pd, InitializationOperation(GlobalSig.true_op), GlobalSig.true_op, "")
    case "interface" => Opdeclaration0(name, pd, InterfaceOperation, GlobalSig.true_op, "")
    case _ => Opdeclaration0(name, pd, InternalOperation, GlobalSig.true_op, "")
  }

  private def procdecl(pp: PreProc, fpl: PreFpl): PreProcdecl = {
    p.expect("{"); val body = p.parse_preprog(); p.expect("}"); p.expect(";")
    PreProcdecl(pp, fpl, body)
  }

  private def types(): List[PreType] =
    if (p.is(";") || p.is(")")) Nil else { val t = p.parse_pretype(); if (p.accept(",").isDefined) t :: types() else List(t) }

  private def vardecls(buf: ListBuffer[Xov], statep: Boolean): Unit = {
    while (item) {
      val names = idents(); p.expect(":"); val pt = p.parse_pretype(); p.expect(";")
      val ty = p.pretypetotype(pt)
      for (n <- names) {
        buf += Xov(n.sym, ty, false)
        if (statep) prestate += PreXov(n.sym, n.loc, Some(pt)) else vardefs += PreSigVar(n, pt)
      }
    }
    setsig()
  }

  private def fma(pe: PreExpr): Expr = p.infer_expr(pe, GlobalSig.bool_type)

  private def dataasm(): (PreSpec, Spec) = {
    val name = header()
    while (!p.is("end")) section(specwords - "axioms" ++ asmwords)
    done()
    val sp = EnrGenspecConstrs.mk_dataasmspec(unitname, specs.map(_.spec), sorts.toList, ops.toList, vars.toList, procs.toList,
      state.toList, invs.toList.map(i => NamedExpr(i.name.str, i.fma.resexpr.asInstanceOf[Expr])), asmdecls.toList.map(_._2),
      theorems.toList.map(_.theorem))
    val asmkws = kws.toList.filter(k => k.str == "invariants" || k.str == "state")
    val pre = PreClassSpec(name, Nil, specs, StringAndLocation("", ZeroLocation), presig, Nil, Nil, theorems.toList, Nil,
      prestate.toList, Nil, Nil, None, PreDataASMType(invs.toList, asmkws), PreCrashSpecification(None, Nil),
      List(PreASMDeclsWithAssertions(asmdecls.toList.map(_._1), Nil)),
      kws.toList.filterNot(k => asmkws.contains(k) || List("initialize", "interface", "internal").contains(k.str)))
    (pre, sp)
  }

  private def statemodule(): PreAnyModule = {
    val name = header()
    kw("export"); val exp = spec(p.ident())
    kw("import"); val imp = spec(p.ident())
    specs = List(exp, imp); setsig()
    val enrspec = EnrichedSpec4(unitname, specs.map(_.spec), Csignature.empty, Nil, Nil, Nil, Nil)
    val preenrspec = PreEnrichedSpec(sal(name), specs, presig, Nil, Nil, Nil, Nil)
    val absrels = ListBuffer[PreAbsRelation]()
    while (p.is("abstraction")) {
      val k = kw("abstraction"); val et = p.parse_pretype(); kw("by"); val it = p.parse_pretype()
      val procopts = List("eq", "clone", "free").map(w => if (p.is(w)) { kw(w); Some(preproc(p.ident())) } else None)
      p.expect(":"); val f = p.parse_preexpr(); p.expect(";")
      absrels += p.mk_preabstractionrelation(et, it, f, procopts(0), procopts(1), procopts(2), kws.toList.dropWhile(_ != k))
    }
    val reps = ListBuffer[PreOpProcRep]()
    kw("operations")
    while (item) {
      val o = p.ident(); p.expect("→"); val pr = preproc(p.ident()); p.expect(";")
      reps += PreOpRep(p.mk_preop(o.sym, o.loc), Nil, pr, PreAnnotatedFpl(Nil, Nil, Nil), StringAndLocation("", ZeroLocation))
    }
    done()
    val module = p.makestatemodule(enrspec, preenrspec, absrels.toList, reps.toList)
    PreStateModule(module, enrspec, preenrspec, absrels.toList, reps.toList, kws.toList)
  }

  private def preproc(n: SymbolAndLocation): PreProc = {
    val pp = PreProc(n.sym, n.loc)
    pp.proc = p.psig.sig_proc(n.sym).getOrElse(throw Typeerror(List("unknown procedure " + n.sym.name), n.loc))
    pp
  }

  private def instantiation(): (PreSpec, Spec) = {
    val name = header()
    kw("parameter"); val params = specnames()
    kw("generic"); val gen = spec(p.ident())
    kw("actual"); val acts = specnames()
    val sigof = (l: List[SpecAndLocation]) => EnrGenspecConstrs.mk_signature(l.map(_.spec), Nil, Nil, Nil, Nil).toCurrentsig.toParsersig(Nil)
    val (psig, asig) = (sigof(params), sigof(acts))
    p.psig = asig
    kw("mapping")
    val maps = ListBuffer[Symmap]()
    while (item) {
      val src = p.ident(); p.expect("→")
      val sym = src.sym
      if (psig.sig_tycos(sym).nonEmpty) {
        val ty = p.pretypetotype(p.parse_pretype())
        val restr = if (p.is("restricted")) { kw("restricted"); kw("by"); p.infer_expr(p.parse_preexpr(), Type.mkfuntype(List(ty), GlobalSig.bool_type)) }
                    else GlobalSig.true_op
        maps += Sortmap(psig.sig_tycos(sym).head, List(ty), restr, GlobalSig.true_op, "")
      } else if (psig.sig_ops(sym).nonEmpty) {
        val target: Exprorproc = if (p.is("proc")) { kw("proc"); Isproc(preproc(p.ident()).proc) }
                                 else { val pe = p.parse_preexpr(); Isexpr(p.infer_pretype(pe, PreSysTyOv.generateNextPreSysTyOv)) }
        maps += Opmap(psig.sig_ops(sym).head, List(target), "")
      } else psig.sig_var(sym) match {
        case Some(x) => maps += Varmap(x, idents().map(v => asig.sig_var(v.sym).getOrElse(throw Typeerror(List("unknown variable " + v.sym.name), v.loc))), "")
        case None => throw Typeerror(List(sym.name + " is no sort, operation or variable of the parameter"), src.loc)
      }
      p.expect(";")
    }
    done()
    specs = params ::: gen :: acts
    val sp = EnrGenspecConstrs.mk_instantiatedspec(unitname, params.map(_.spec), gen.spec, acts.map(_.spec), Mapping(maps.toList))
    (PreEnrichedSpec(sal(name), specs, presig, Nil, Nil, Nil, kws.toList), sp)
  }
}
