// Plain stand-in for the generated parser: recursive descent over the Lexer's tokens, type inference, entry points.
package kiv.parser

import scala.collection.mutable.ListBuffer
import kiv.expr._
import kiv.prog._
import kiv.signature.{Currentsig, GlobalSig, Parsersig}
import kiv.module.ModuleParserActions
import kiv.instantiation.{Instlist, Substlist}
import kiv.rule._
import kivbasic.printer._
import kivbasic.util.{KIVError, Parsererror, Typeerror}
import kivbasic.util.StringFct.trim_final_digits

/* API (UnitParser builds on it). One instance holds a token stream and the parser signature `psig`.
 * Cursor:   set_input(text), tok, tokstr, tokloc, next(), la(n), is(s), lais(n, s), isident, atend, accept(s), expect(s), ident(),
 *           perr(msg), sep1(f, sep).
 * Grammar (at the cursor, stopping before the first token that cannot continue; Pre* objects with locations):
 *   parse_pretype()   type   ::= prim {× prim} [→ type]        prim ::= sort | sort[type, ...] | 'a | (type)
 *                     (`a × b` alone is a tuple type, `*` is read as `×`)
 *   parse_preexpr()   expr   ::= ∀|∃|λ x, y. expr | expr infixop expr | ¬ expr | ⟨prog⟩ expr | ⟨|prog|⟩ expr | [prog] expr
 *                                | f(expr, ...) | (expr) | (op) | name | number | "string"
 *                     infix priorities: ↔ 1, → 2 (both right), ∨ 3, ∧ 4, ¬ ⟨⟩ [] 5, = ≠ < ≤ > ≥ ∈ 6, * / 8, other ops 7
 *   parse_preexprs()  expr, ..., expr
 *   parse_preprog()   prog   ::= stm {; stm}
 *                     stm    ::= skip | abort | x := t, y := ?, z := call ... | if expr then stm [else stm] | while expr do stm
 *                                | let x = t, y = ? in stm | call p(v, ...; r, ...; o, ...) | returnasg [x] { prog } | { prog }
 *   parse_prefpl()    (v1, v2; r1; o1)         parse_preseq()  expr, ... ⊢ expr, ...
 * Names: a variable of psig, else an op of psig, else `<variable><digits>` (PrePolyXov of that variable's type), else
 *        (only with undeclared_vars, set for proof scripts) a variable of inferred type.
 * Typing: pretypetotype(pt), infer_expr(pe, ty), infer_exprs(l), infer_prog(pp), infer_pretype(pe, prety); results go to
 *        respexpr. Ops may be overloaded and polymorphic; the first consistent choice (in psig order) wins.
 * Entry points: object Parse (parse_type, parse_expr, parse_fma, parse_prog, parse_seq, parse_sequent,
 * parse_rulearg, parse_proofscript).
 */
class Parse(input: Any, env: Map[?, ?], var psig: Parsersig) extends PreDeclarationParserActions with ModuleParserActions {
  private var toks: Array[Terminal] = Array()
  private var ix = 0
  var srctext = ""
  input match { case s: String => set_input(s) case _ => }

  def set_input(text: String): Unit = {
    val lx = new Lexer(new java.io.StringReader(text), this)
    val b = ListBuffer[Terminal]()
    while (b.isEmpty || b.last.getId != Terminals.EOF) b += lx.nextToken().asInstanceOf[Terminal]
    srctext = text; toks = b.toArray; ix = 0
  }
  def tok: Terminal = toks(ix)
  def la(n: Int): Terminal = toks(math.min(ix + n, toks.length - 1))
  def tokstr: String = tok.value.toString
  def tokloc: Location = Location(tok.getLine, tok.getColumn, tok.getPosition(), tok.getLength)
  def next(): Terminal = { val t = tok; if (ix < toks.length - 1) ix += 1; t }
  def atend: Boolean = tok.getId == Terminals.EOF
  private def isat(t: Terminal, s: String) = (t.getId == Terminals.SYM || t.getId == Terminals.IDENT) && t.value == s
  def is(s: String): Boolean = isat(tok, s)
  def lais(n: Int, s: String): Boolean = isat(la(n), s)
  private val reserved = Set("if", "then", "else", "while", "do", "let", "in", "skip", "abort", "call", "returnasg")
  def isident: Boolean = tok.getId == Terminals.IDENT && !reserved(tokstr)
  def perr(msg: String): Nothing =
    throw Parsererror(msg + (if (atend) " at the end" else ", found '" + tokstr + "'"), Some(tokloc))
  def accept(s: String): Option[StringAndLocation] =
    if (is(s)) { val l = tokloc; next(); Some(StringAndLocation(s, l)) } else None
  def expect(s: String): StringAndLocation = accept(s).getOrElse(perr("'" + s + "' expected"))
  def ident(): SymbolAndLocation = if (isident) { val l = tokloc; SymbolAndLocation(Symbol(next().value.toString), l) } else perr("identifier expected")
  def sep1[A](f: () => A, sep: String): List[A] = { val b = ListBuffer(f()); while (accept(sep).isDefined) b += f(); b.toList }
  def whole[A](a: A): A = { if (!atend) perr("unexpected text"); a }

  /* types */
  def parse_pretype(): PreType = {
    val fs = ListBuffer(p_tprim())
    while (is("×") || is("*")) { next(); fs += p_tprim() }
    if (accept("→").isDefined) PreType.mkprefuntype(fs.toList, parse_pretype())
    else if (fs.length > 1) PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym, ZeroLocation), fs.length), fs.toList)
    else fs.head
  }
  private def p_tprim(): PreType =
    if (tok.getId == Terminals.TYVAR) { val l = tokloc; PreTyOv(SymbolAndLocation(Symbol(next().value.toString), l)) }
    else if (accept("(").isDefined) { val t = parse_pretype(); expect(")"); t }
    else {
      val s = ident()
      val args = if (accept("[").isDefined) { val a = sep1(parse_pretype, ","); expect("]"); a } else Nil
      PreTyAp(PreTyCo(s, args.length), args)
    }

  def pretypetotype(pt: PreType): Type = pt match {
    case PreTyAp(c, args) =>
      val tys = args.map(pretypetotype)
      val (s, loc) = (c.symloc.sym, Some(c.symloc.loc))
      if (s eq GlobalSig.funtycosym) Type.mkfuntype(tys.init, tys.last)
      else if (s eq GlobalSig.tuptycosym) Type.mktuptype(tys, loc)
      else psig.sig_tycos(s).find(_.tycoarity == tys.length) match {
        case Some(tyco) => Type.mktyap(tyco, tys, loc)
        case None => throw Typeerror("Unknown sort " + s.name + (if (tys.isEmpty) "" else " with " + tys.length + " arguments"), loc)
      }
    case PreTyOv(v) => Type.mktyov(v.sym)
    case PreSysTyOv(n) => Type.mktyov(Symbol("?s" + n))
    case _ => pretypetotype(PreTyAp(PreTyCo(pt.pretypevarsym, 0), Nil))
  }

  /* expressions */
  private val nonops = Set("(", ")", "[", "]", "{", "}", ",", ";", ".", ":", ":=", "⟨", "⟩", "⊢", "¬", "∀", "∃", "λ", "?", "'", "×", "|")
  private def infixprec(s: String): Int = s match {
    case "↔" => 1 case "→" => 2 case "∨" => 3 case "∧" => 4
    case "=" | "≠" | "<" | "≤" | ">" | "≥" | "∈" => 6
    case "*" | "/" => 8
    case _ => 7
  }
  private def isbinop = tok.getId == Terminals.SYM && !nonops(tokstr)

  def mk_preop(sym: Symbol, loc: Location): PreOp = psig.sig_ops(sym) match {
    case Nil => throw Parsererror("Unknown operation " + sym.name, Some(loc))
    case ops => PreOp(sym, ops, Nil, List(loc))
  }
  def lookup_var(sym: Symbol): Option[Xov] = psig.sig_var(sym).orElse {
    val pre = trim_final_digits(sym.name)
    if (pre == sym.name || pre.isEmpty) None else psig.sig_var(Symbol(pre)).map(x => Xov(sym, x.typ, x.flexiblep()))
  }
  private def prevar(s: SymbolAndLocation): Option[PreExpr] = lookup_var(s.sym).map(x =>
    if (psig.sig_var(s.sym).isDefined) { val v = PreXov(s.sym, s.loc); v.xov = x; v }
    else { val v = PrePolyXov(s.sym, s.loc); v.xov = x; v })
  /** When set (proof scripts), an unknown name is a variable whose type is inferred (same name, same type). */
  var undeclared_vars = false
  private val undeclared = scala.collection.mutable.Map[Symbol, Type]()
  private def undeclvar(s: SymbolAndLocation): PreExpr =
    if (!undeclared_vars) throw Parsererror("Unknown variable " + s.sym.name, Some(s.loc))
    else { val v = PrePolyXov(s.sym, s.loc); v.xov = Xov(s.sym, undeclared.getOrElseUpdate(s.sym, fresh()), false); v }
  def parse_prevar(): PreExpr = { val s = ident(); prevar(s).getOrElse(undeclvar(s)) }

  def parse_preexpr(): PreExpr = p_bin(1)
  def parse_preexprs(): List[PreExpr] = sep1(parse_preexpr, ",")
  private def p_bin(min: Int): PreExpr = {
    var lhs = p_unary()
    while (isbinop && infixprec(tokstr) >= min) {
      val p = infixprec(tokstr)
      val op = mk_preop(Symbol(tokstr), tokloc)
      next()
      lhs = PreAp(op, List(lhs, p_bin(if (p <= 2) p else p + 1)))
    }
    lhs
  }
  private def p_unary(): PreExpr = {
    val l = tokloc
    if (is("¬")) { val op = mk_preop(Symbol("¬"), l); next(); PreAp(op, List(p_bin(5))) }
    else if (is("⟨") || is("[")) {
      val o = StringAndLocation(tokstr + (if (lais(1, "|")) { next(); "|" } else ""), l); next()
      val p = parse_preprog()
      val c = if (o.str == "⟨|") { val b = expect("|"); StringAndLocation("|⟩", b.loc.copy(length = expect("⟩").loc.position + 1 - b.loc.position)) }
              else expect(if (o.str == "[") "]" else "⟩")
      PreDia(o, c, p, p_bin(5))
    } else if (is("∀") || is("∃") || is("λ")) {
      val q = StringAndLocation(tokstr, l); next()
      val vl = PreVl1(sep1(parse_prevar, ","))
      expect(".")
      val body = parse_preexpr()
      if (q.str == "λ") PreLambda(l, vl, body) else PreQuant(q, vl, body)
    } else {
      var e = p_prim()
      while (is("(")) { next(); e = PreAp(e, parse_preexprs()); expect(")") }
      e
    }
  }
  private def p_prim(): PreExpr = {
    val l = tokloc
    if (isident) { val s = ident(); prevar(s).getOrElse(if (undeclared_vars && psig.sig_ops(s.sym).isEmpty) undeclvar(s) else mk_preop(s.sym, s.loc)) }
    else if (tok.getId == Terminals.NUMBER) {
      val n = next().value.toString
      if (psig.sig_ops(Symbol(n)).nonEmpty) mk_preop(Symbol(n), l) else PreNumint(BigInt(n), List(GlobalSig.nat_type, GlobalSig.int_type), l)
    } else if (tok.getId == Terminals.STRING) PreNumstring(next().value.toString, GlobalSig.string_type, l)
    else if (accept("(").isDefined) {
      if (isbinop && isat(la(1), ")")) { val op = mk_preop(Symbol(tokstr), tokloc); next(); next(); op }
      else { val e = parse_preexpr(); expect(")"); e }
    } else perr("expression expected")
  }

  /* programs */
  private def startsstm(n: Int): Boolean = {
    val t = la(n)
    List("skip", "abort", "if", "while", "let", "call", "returnasg", "{").exists(isat(t, _)) ||
      t.getId == Terminals.IDENT && !reserved(t.value.toString) && isat(la(n + 1), ":=")
  }
  def parse_preprog(): PrePExpr = {
    var p = p_stm()
    while (is(";") && startsstm(1)) { val t = expect(";"); p = PreSimpleProg(";", List(t), List(p, p_stm())) }
    p
  }
  private def p_stm(): PrePExpr = {
    def kw(): StringAndLocation = { val l = tokloc; StringAndLocation(next().value.toString, l) }
    if (is("skip") || is("abort")) { val t = kw(); PreSimpleProg(t.str, List(t), Nil) }
    else if (accept("{").isDefined) { val p = parse_preprog(); expect("}"); p }
    else if (is("if")) {
      val t = kw(); val b = parse_preexpr(); val th = expect("then"); val p1 = p_stm()
      accept("else") match {
        case Some(e) => PreSimpleProg("if", List(t, th, e), List(b, p1, p_stm()))
        case None => PreSimpleProg("if", List(t, th), List(b, p1))
      }
    } else if (is("while")) { val t = kw(); val b = parse_preexpr(); val d = expect("do"); PreSimpleProg("while", List(t, d), List(b, p_stm())) }
    else if (is("let")) { val t = kw(); val vds = sep1(() => p_vdecl("="), ","); val i = expect("in"); PreLet(t, i, PreVdl1(vds), p_stm()) }
    else if (is("call")) {
      val t = kw(); val pp = p_preproc(); expect("(")
      def sect(): List[PreExpr] = if (is(";") || is(")")) Nil else parse_preexprs()
      val v = sect(); val r = if (accept(";").isDefined) sect() else Nil; val o = if (accept(";").isDefined) sect() else Nil
      expect(")")
      val mt = pp.proc.proctype
      if (List(v, r, o).map(_.length) != List(mt.mvalueparams, mt.mvarparams, mt.moutparams).map(_.length))
        throw Typeerror("Wrong number of arguments for procedure " + pp.procsym.name, Some(pp.preprocloc))
      PreCall(t, pp, List(v, r, o))
    } else if (is("returnasg")) {
      val t = kw(); val x = if (isident) List(parse_prevar()) else Nil; val o = expect("{"); val p = parse_preprog()
      PreSimpleProg("returnasg", List(t, o, expect("}")), x :+ p)
    } else if (isident && isat(la(1), ":=")) PreAsg(sep1(() => p_vdecl(":="), ","))
    else perr("program expected")
  }
  private def p_vdecl(sep: String): PreVdecl = {
    val x = parse_prevar(); expect(sep)
    if (accept("?").isDefined) PreRvardecl(x) else PreVardecl(x, if (is("call")) p_stm() else parse_preexpr())
  }
  private def p_preproc(): PreProc = {
    val s = ident(); val pp = PreProc(s.sym, s.loc)
    pp.proc = psig.sig_proc(s.sym).getOrElse(throw Parsererror("Unknown procedure " + s.sym.name, Some(s.loc)))
    pp
  }
  def parse_prefpl(): PreFpl = {
    expect("(")
    def sect(): List[PreAnyXov] = if (is(";") || is(")")) Nil else sep1(parse_prevar, ",").map(_.asInstanceOf[PreAnyXov])
    val v = sect(); val r = if (accept(";").isDefined) sect() else Nil; val o = if (accept(";").isDefined) sect() else Nil
    expect(")")
    PreFpl(v, r, o)
  }
  def parse_preseq(): (List[PreExpr], List[PreExpr]) = {
    val ant = if (is("⊢")) Nil else parse_preexprs()
    expect("⊢")
    (ant, if (atend) Nil else parse_preexprs())
  }

  /* type inference: backtracking over the overloads of each op, unification of types */
  private type TS = Map[TyOv, Type]
  private case class St(ts: TS, ops: List[(PreExpr, NumOp, Type)])
  private var freshno = 0
  def fresh(): Type = { freshno += 1; Type.mktyov(Symbol("?" + freshno)) }
  private def sysvarp(v: TyOv) = v.typevarsym.name.startsWith("?")
  private def walk(t: Type, s: TS): Type = t match { case v: TyOv if s.contains(v) => walk(s(v), s) case _ => t }
  private def occurs(v: TyOv, t: Type, s: TS): Boolean = walk(t, s) match {
    case TyAp(_, args) => args.exists(occurs(v, _, s))
    case w => w == v
  }
  private def unify(a: Type, b: Type, s: TS): Option[TS] = (walk(a, s), walk(b, s)) match {
    case (x, y) if x == y => Some(s)
    case (v: TyOv, y) if sysvarp(v) => if (occurs(v, y, s)) None else Some(s + (v -> y))
    case (x, v: TyOv) if sysvarp(v) => if (occurs(v, x, s)) None else Some(s + (v -> x))
    case (TyAp(c1, a1), TyAp(c2, a2)) if c1 == c2 && a1.length == a2.length =>
      a1.zip(a2).foldLeft(Option(s))((o, p) => o.flatMap(unify(p._1, p._2, _)))
    case _ => None
  }
  private def resolve(t: Type, s: TS): Type = { val t1 = t.tysubst(s); if (t1 eq t) t else resolve(t1, s) }
  private def instop(op: Op): Type = op.typ.vars_of_type match {
    case Nil => op.typ
    case vs => op.typ.tysubst(vs.map(v => v -> fresh()).toMap)
  }
  def xovof(e: PreExpr): Xov = e match {
    case x: PreXov =>
      if (x.xov == null) x.xov = x.optpretype.map(pt => Xov(x.xovsym, pretypetotype(pt), false)).orElse(lookup_var(x.xovsym))
        .getOrElse(throw Typeerror("Unknown variable " + x.xovsym.name, Some(x.xovloc)))
      x.xov
    case x: PrePolyXov => x.xov
    case _ => throw Typeerror("Variable expected", e.locations.headOption)
  }

  private def tc(pe: PrePExpr, ty: Type, st: St): Iterator[St] = {
    val bool = GlobalSig.bool_type
    def u(t: Type) = unify(t, ty, st.ts).iterator.map(ts => st.copy(ts = ts))
    pe match {
      case o: PreOp => o.subops.iterator.flatMap(op => { val t = instop(op); unify(t, ty, st.ts).map(ts => St(ts, (o, op, t) :: st.ops)) })
      case PreAp(f, args) => val ats = args.map(_ => fresh()); tc(f, Type.mkfuntype(ats, ty), st).flatMap(tcs(args.zip(ats), _))
      case PreQuant(_, _, f) => u(bool).flatMap(tc(f, bool, _))
      case PreLambda(_, PreVl1(vs), f) => val r = fresh(); u(Type.mkfuntype(vs.map(xovof(_).typ), r)).flatMap(tc(f, r, _))
      case PreDia(_, _, p, f) => u(bool).flatMap(tc(p, null, _)).flatMap(tc(f, bool, _))
      case e: PreExpr if e.isInstanceOf[PreAnyXov] => u(xovof(e).typ)
      case n: PreNumint => n.tys.iterator.flatMap(t => unify(t, ty, st.ts).map(ts => St(ts, (n, Numint(n.bi, t), t) :: st.ops)))
      case PreNumstring(_, t, _) => u(t)
      case PreSimpleProg("returnasg", _, parts) => tcs(List((parts.last, null)), st)
      case PreSimpleProg(_, _, parts) => tcs(parts.map(q => (q, if (q.preexprp) bool else null)), st)
      case PreAsg(vds) => tcvd(vds, st)
      case PreLet(_, _, PreVdl1(vds), p) => tcvd(vds, st).flatMap(tc(p, null, _))
      case PreCall(_, pp, apl) =>
        val mt = pp.proc.proctype
        (if (ty == null) Iterator(st) else u(mt.resulttype)).flatMap(tcs(apl.flatten.zip(mt.mvalueparams ::: mt.mvarparams ::: mt.moutparams), _))
      case _ => throw Typeerror("Cannot type " + pe.simpleClassName, pe.locations.headOption)
    }
  }
  private def tcs(l: List[(PrePExpr, Type)], st: St): Iterator[St] = l.foldLeft(Iterator(st))((it, p) => it.flatMap(tc(p._1, p._2, _)))
  private def tcvd(vds: List[PreVdecl], st: St): Iterator[St] = tcs(vds.collect { case PreVardecl(x, t) => (t, xovof(x).typ) }, st)

  private def bld(pe: PrePExpr, st: St): PExpr = {
    def b(e: PreExpr): Expr = bld(e, st).asInstanceOf[Expr]
    def bp(p: PrePExpr): Prog = bld(p, st).asInstanceOf[Prog]
    def bx(e: PreExpr): Xov = bld(e, st).asInstanceOf[Xov]
    def vds(l: List[PreVdecl]) = l.map { case PreVardecl(x, t) => (bx(x), Some(bld(t, st))) case PreRvardecl(x) => (bx(x), None) }
    val r: PExpr = pe match {
      case o @ (_: PreOp | _: PreNumint) =>
        val (_, op, t) = st.ops.find(_._1 eq o).get
        val t1 = resolve(t, st.ts)
        if (t1.vars_of_type.exists(sysvarp)) throw Typeerror("Cannot determine the type of" + srcof(o), o.locations.headOption)
        InstOp(op, t1)
      case PreNumstring(s, t, _) => InstOp(Numstring(s, t), t)
      case PreAp(f, args) => Ap(b(f), args.map(b))
      case PreQuant(q, PreVl1(vs), f) => if (q.str == "∀") All(vs.map(bx), b(f)) else Ex(vs.map(bx), b(f))
      case l @ PreLambda(_, PreVl1(vs), f) => l.expr_constr(vs.map(bx), b(f))
      case d @ PreDia(_, _, p, f) =>
        val es = ExceptionSpecification.default_dia
        d.openToken.str match { case "[" => Box(bld(p, st), b(f), es) case "⟨|" => Sdiae(bld(p, st), b(f), es) case _ => Diae(bld(p, st), b(f), es) }
      case e: PreExpr if e.isInstanceOf[PreAnyXov] =>
        val x = xovof(e)
        if (!x.typ.vars_of_type.exists(sysvarp)) x
        else {
          val t = resolve(x.typ, st.ts)
          if (t.vars_of_type.exists(sysvarp)) throw Typeerror("Cannot determine the type of variable " + x.xovsym.name, e.locations.headOption)
          val y = Xov(x.xovsym, t, false); e.asInstanceOf[PrePolyXov].xov = y; y
        }
      case PreSimpleProg("skip", _, _) => Skip
      case PreSimpleProg("abort", _, _) => Abort
      case PreSimpleProg(";", _, List(p1, p2)) => Comp(bp(p1), bp(p2))
      case PreSimpleProg("if", _, (c: PreExpr) :: p1 :: p2) => If(b(c), bp(p1), p2.headOption.map(bp))
      case PreSimpleProg("while", _, List(c: PreExpr, p)) => While(b(c), bp(p))
      case PreSimpleProg("returnasg", _, parts) => ReturnAsg(parts.init.headOption.map(x => bx(x.asInstanceOf[PreExpr])), bp(parts.last))
      case PreAsg(l) => Parasg1(vds(l).map { case (x, Some(t)) => Asg(x, t) case (x, None) => Rasg(x) })
      case PreLet(_, _, PreVdl1(l), p) => Let(vds(l).map { case (x, Some(t)) => Vardecl(x, t) case (x, None) => Rvardecl(x) }, bp(p))
      case PreCall(_, pp, List(v, r, o)) => Call(pp.proc, Apl(v.map(b), r.map(b), o.map(b)))
      case _ => throw Typeerror("Cannot type " + pe.simpleClassName, pe.locations.headOption)
    }
    pe.respexpr = r
    r
  }
  private def srcof(pe: PrePExpr): String = pe.locations.filter(_ != ZeroLocation) match {
    case Nil => ""
    case ls => " " + srctext.substring(ls.map(_.position).min, ls.map(l => l.position + l.length).max)
  }
  /** Types the expressions together (one type per variable name and op occurrence); Typeerror at the first that fails. */
  def infer_exprs(l: List[(PreExpr, Type)]): List[Expr] = {
    val st = tcs(l, St(Map(), Nil)).nextOption().getOrElse {
      val (pe, ty) = l.find(p => tc(p._1, p._2, St(Map(), Nil)).isEmpty).getOrElse(l.last)
      throw Typeerror("Type error in" + srcof(pe) +
        (if (ty == null || ty.vars_of_type.exists(sysvarp)) "" else " (expected type " + kiv.printer.Prettyprint.xpp(ty) + ")"), pe.locations.headOption)
    }
    l.map(p => bld(p._1, st).asInstanceOf[Expr])
  }
  private def infer(pe: PrePExpr, ty: Type): PExpr = pe match {
    case e: PreExpr => infer_exprs(List((e, ty))).head
    case _ => bld(pe, tc(pe, ty, St(Map(), Nil)).nextOption().getOrElse(throw Typeerror("Type error in program" + srcof(pe), pe.locations.headOption)))
  }
  def infer_expr(pe: PreExpr, ty: Type): Expr = infer(pe, ty).asInstanceOf[Expr]
  def infer_prog(pp: PrePExpr): Prog = infer(pp, null).asInstanceOf[Prog]
  def infer_pretype(pe: PreExpr, expected: PreType): Expr = infer_expr(pe, pretypetotype(expected))

  /* actions the mixed-in traits call */
  def tinfer_preop_fargs(preop: PreOp, args: List[PreAnyXov]): (InstOp, List[Xov], Map[Symbol, Xov], List[Map[TyOv, Type]]) = {
    val xs = args.map(a => xovof(a))
    infer_expr(if (args.isEmpty) preop else PreAp(preop, args.map(a => a: PreExpr)), fresh())
    val iop = preop.resexpr.asInstanceOf[InstOp]
    val m = iop.rawop.typ.typematch(iop.typ).map(p => p._1.zip(p._2).toMap).getOrElse(Map[TyOv, Type]())
    (iop, xs, xs.map(x => x.xovsym -> x).toMap, List(m))
  }
  def infer_annotatedfpl(apf: PreAnnotatedFpl, env: Map[Symbol, Xov], substs: List[Map[TyOv, Type]]): Fpl = {
    def xv(a: PreAnyXov) = env.getOrElse(a.xovsym, xovof(a))
    Fpl(apf.fvalueparams.map(xv), apf.fvarparams.map(xv), apf.foutparams.map(xv))
  }
  def tinfer_proc_fpl(proc: Proc, fpl: PreFpl, env: Map[Symbol, Xov], substs: List[Map[TyOv, Type]])
      : (Fpl, Map[Symbol, Xov], List[Map[TyOv, Type]]) = {
    val mt = proc.proctype
    val sects = List(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams).map(_.map(a => env.getOrElse(a.xovsym, xovof(a))))
    val ptys = List(mt.mvalueparams, mt.mvarparams, mt.moutparams)
    if (sects.map(_.length) != ptys.map(_.length))
      throw Typeerror("Wrong number of parameters for procedure " + proc.procsym.name, fpl.locations.headOption)
    val m0 = substs.headOption.getOrElse(Map[TyOv, Type]())
    val m = sects.flatten.zip(ptys.flatten).foldLeft(m0) { case (m1, (x, pty)) =>
      pty.tymatch(x.typ, m1.keys.toList, m1.values.toList).map(p => p._1.zip(p._2).toMap).getOrElse(
        throw Typeerror("Parameter " + x.xovsym.name + " does not fit the type of procedure " + proc.procsym.name, fpl.locations.headOption))
    }
    (Fpl(sects(0), sects(1), sects(2)), env ++ sects.flatten.map(x => x.xovsym -> x), List(m))
  }
  def preprocdeclToProcdecl(pd: PreProcdecl): Procdecl = {
    val (fpl, _, _) = tinfer_proc_fpl(pd.preproc.proc, pd.prefpl, Map(), List(Map()))
    Procdecl(pd.preproc.proc, fpl, infer_prog(pd.preprog))
  }
}

object Parse {
  def mkparser(text: String, csig: Currentsig, vars: List[Xov]): Parse = new Parse(text, Map.empty, csig.toParsersig(vars))
  def parse_type(text: String, csig: Currentsig): Type = { val p = mkparser(text, csig, Nil); p.pretypetotype(p.whole(p.parse_pretype())) }
  def parse_expr(text: String, csig: Currentsig, vars: List[Xov]): Expr = {
    val p = mkparser(text, csig, vars); p.infer_expr(p.whole(p.parse_preexpr()), p.fresh())
  }
  def parse_fma(text: String, csig: Currentsig, vars: List[Xov]): Expr = {
    val p = mkparser(text, csig, vars); p.infer_expr(p.whole(p.parse_preexpr()), GlobalSig.bool_type)
  }
  def parse_prog(text: String, csig: Currentsig, vars: List[Xov]): Prog = {
    val p = mkparser(text, csig, vars); p.infer_prog(p.whole(p.parse_preprog()))
  }
  def parse_seq(text: String, csig: Currentsig, vars: List[Xov]): kiv.proof.Seq = {
    val p = mkparser(text, csig, vars)
    val (ant, suc) = p.whole(p.parse_preseq())
    val fmas = p.infer_exprs((ant ::: suc).map((_, GlobalSig.bool_type)))
    kiv.proof.Seq(fmas.take(ant.length), fmas.drop(ant.length))
  }
  def parse_sequent(text: String, csig: Currentsig): kiv.proof.Seq = parse_seq(text, csig, Nil)

  /** `x := t` of an instantiation: t gets x's type if x is known and t fits it, else its own; an unknown x gets t's type. */
  private def instpair(p: Parse, sym: Symbol, pe: PreExpr): (Xov, Expr) = {
    val known = p.lookup_var(sym)
    val t = known.flatMap(x => try { Some(p.infer_expr(pe, x.typ)) } catch { case _: KIVError => None }).getOrElse(p.infer_expr(pe, p.fresh()))
    (known.getOrElse(Xov(sym, t.typ, false)), t)
  }
  private def fmapos(p: Parse): Fmapos =
    if (p.tok.getId == Terminals.IDENT && p.tokstr.matches("[lr][0-9]+")) {
      val s = p.next().value.toString; Fmapos(if (s(0) == 'l') Leftloc else Rightloc, s.tail.toInt)
    } else p.perr("formula position expected (l1, r2, ...)")

  /** `RULE` or `RULE ARG` for the rules axiom, weakening, cut formula, conjunction right, implication right, all left,
   *  exists right, insert lemma, insert rewrite lemma (see requests/RULES.md); other names get Emptyarg. */
  def parse_rulearg(text: String, csig: Currentsig, vars: List[Xov]): (String, Rulearg) = {
    val t = text.trim.replaceAll("\\s+", " ")
    val name = ContextFct.rulenames.filter(n => t == n || t.startsWith(n + " ")).maxByOption(_.length).getOrElse(t)
    val p = mkparser(" " * name.length + t.drop(name.length), csig, vars)
    def terms() = p.parse_preexprs().map(p.infer_expr(_, p.fresh()))
    val arg = name match {
      case _ if p.atend => Emptyarg
      case "weakening" => Fmaposlistarg(p.sep1(() => fmapos(p), ","))
      case "cut formula" => Fmaarg(p.infer_expr(p.parse_preexpr(), GlobalSig.bool_type))
      case "conjunction right" | "implication right" => Fmaposarg(fmapos(p))
      case "all left" | "exists right" =>
        if (isatwith(p)) { val pos = fmapos(p); p.expect("with"); Exrarg(pos, Quanttermlist(terms())) } else Termlistarg(terms())
      case "insert lemma" | "insert rewrite lemma" =>
        val start = p.tok.getPosition()
        val lemma = p.srctext.drop(start).takeWhile(!_.isWhitespace)
        while (!p.atend && p.tok.getPosition() < start + lemma.length) p.next()
        val inst = if (p.accept("with").isEmpty) Nil else p.sep1(() => { val x = p.ident(); p.expect(":="); instpair(p, x.sym, p.parse_preexpr()) }, ",")
        val from = p.accept("from").map(_ => {
          val spec = p.ident().sym.name
          val i = p.accept("[").map(o => { while (!p.atend && !p.is("]")) p.next(); p.srctext.substring(o.loc.position + 1, p.expect("]").loc.position).trim })
          (spec, i.getOrElse(""))
        })
        val il = Instlist(inst.toMap, Map())
        if (name == "insert lemma") ApplyLemmaarg(lemma, from, il, kiv.proof.Seq(Nil, Nil), Instlist(Map(), Map()))
        else Rewritearg(lemma, from, il, kiv.proof.Seq(Nil, Nil), Instlist(Map(), Map()))
      case _ => p.perr("rule " + name + " takes no argument")
    }
    p.whole(arg)
    (name, arg)
  }
  private def isatwith(p: Parse) = p.tok.getId == Terminals.IDENT && p.tokstr.matches("[lr][0-9]+") && p.lais(1, "with")

  /* proof scripts: the s-expressions ProofScript.print_proofscript_readable writes */
  private sealed abstract class Sx
  private case class Sa(s: String) extends Sx
  private case class Ss(s: String) extends Sx
  private case class Sl(l: List[Sx]) extends Sx

  private def sread(text: String): Sx = {
    var i = 0
    def err: Nothing = throw Parsererror("Proof script syntax error",
      Some(Location(text.take(i).count(_ == '\n'), i - text.lastIndexOf('\n', i - 1) - 1, i, 1)))
    def ws(): Unit = while (i < text.length && text(i).isWhitespace) i += 1
    def rd(): Sx = {
      ws()
      if (i >= text.length) err
      text(i) match {
        case '(' =>
          i += 1; val b = ListBuffer[Sx](); ws()
          while (i < text.length && text(i) != ')') { b += rd(); ws() }
          if (i >= text.length) err
          i += 1; Sl(b.toList)
        case '%' | '"' =>
          if (text(i) == '%') i += 1
          if (i >= text.length || text(i) != '"') err
          val s = i + 1; var j = s
          while (j < text.length && !(text(j) == '"' && (j + 1 == text.length || text(j + 1).isWhitespace || text(j + 1) == ')'))) j += 1
          if (j >= text.length) err
          i = j + 1; Ss(text.substring(s, j))
        case ')' => err
        case _ =>
          val s = i
          while (i < text.length && !text(i).isWhitespace && text(i) != '(' && text(i) != ')') i += 1
          Sa(text.substring(s, i))
      }
    }
    val r = rd(); ws(); if (i < text.length) err; r
  }

  def parse_proofscript(text: String, csig: Currentsig): List[(String, Rulearg)] = {
    val ps = csig.toParsersig(Nil)
    def prs(s: String) = { val p = new Parse(s, Map.empty, ps); p.undeclared_vars = true; p }
    def expr(s: String, ty: Option[Type]): Expr = { val p = prs(s); p.infer_expr(p.whole(p.parse_preexpr()), ty.getOrElse(p.fresh())) }
    def fma(s: String) = expr(s, Some(GlobalSig.bool_type))
    def asxov(e: Expr): Xov = e match { case x: Xov => x case _ => throw Parsererror("Variable expected in proof script: " + kiv.printer.Prettyprint.xpp(e), None) }
    def bracketed[A](s: String, f: Parse => A): List[A] = {
      val p = prs(s); p.expect("[")
      val l = if (p.is("]")) Nil else p.sep1(() => f(p), ",")
      p.expect("]"); p.whole(l)
    }
    def terms(s: String): List[Expr] = bracketed(s, p => p.infer_expr(p.parse_preexpr(), p.fresh()))
    def substlist(x: Sx): Substlist = x match {
      case Sl(List(Sa("mksubstlist"), Ss(vs), Ss(ts))) =>
        val syms = bracketed(vs, _.ident().sym)
        val p = prs(ts); p.expect("[")
        val pes = if (p.is("]")) Nil else p.parse_preexprs()
        p.expect("]"); p.whole(())
        if (syms.length != pes.length) throw Parsererror("Substitution lists of different lengths in proof script", None)
        val l = syms.zip(pes).map(sp => instpair(p, sp._1, sp._2))
        Substlist(l.map(_._1), l.map(_._2))
      case _ => bad(x)
    }
    def bad(x: Sx): Nothing = throw Parsererror("Unknown form in proof script: " + (x match {
      case Sl(Sa(h) :: _) => "(" + h + " ...)" case Sa(s) => s case Ss(s) => "\"" + s + "\"" case _ => "()" }), None)
    def pos(x: Sx): Fmapos = x match {
      case Sl(List(Sa("mkfmapos"), Sl(List(Sa(side))), Sa(n))) if n.forall(_.isDigit) => Fmapos(if (side == "Leftloc") Leftloc else Rightloc, n.toInt)
      case _ => bad(x)
    }
    def ints(x: Sx): List[Int] = x match {
      case Sl(Sa("list") :: l) => l.map { case Sa(n) if n.matches("-?[0-9]+") => n.toInt case y => bad(y) }
      case _ => bad(x)
    }
    def fl(x: Sx): List[Expr] = x match {
      case Sl(List(Sa("mkfl1"), Sl(Sa("list") :: l))) => l.map { case Ss(s) => fma(s) case y => bad(y) }
      case _ => bad(x)
    }
    def quant(x: Sx): Quantinput = x match {
      case Sl(List(Sa("mkquantprog"), Ss(s))) => val p = prs(s); Quantprog(p.infer_prog(p.whole(p.parse_preprog())))
      case Sl(List(Sa("mkquanttermlist"), Ss(s))) => Quanttermlist(terms(s))
      case Sl(List(Sa("mkextquanttermlist"), Ss(s), Sa(a), Sa(d), Sa(c))) => Extquanttermlist(terms(s), a == "true", d == "true", c == "true")
      case _ => bad(x)
    }
    def arg(x: Sx): Rulearg = x match {
      case Sl(List(Sa("Fmaposarg"), p)) => Fmaposarg(pos(p))
      case Sl(List(Sa("mktermarg"), Ss(s))) => Termarg(expr(s, None))
      case Sl(List(Sa("mkvararg"), Ss(s))) => Vararg(asxov(expr(s, None)))
      case Sl(List(Sa("mkvartermarg"), Ss(v), Ss(t))) => val xv = asxov(expr(v, None)); Vartermarg(xv, expr(t, Some(xv.typ)))
      case Sl(List(Sa("mkvarlistarg"), Ss(s))) => Varlistarg(terms(s).map(asxov))
      case Sl(List(Sa("mkrulearglist"), Sl(Sa("list") :: l))) => Rulearglist(l.map(arg))
      case Sl(List(Sa("mktermlistarg"), Ss(s))) => Termlistarg(terms(s))
      case Sl(Sa("mkfmalistarg") :: l) => Fmalistarg(l.map { case Ss(s) => fma(s) case y => bad(y) })
      case Sl(List(Sa("Fmaposlistarg"), Sl(Sa("list") :: l))) => Fmaposlistarg(l.map(pos))
      case Sl(List(Sa("mksubstlistarg"), s)) => Substlistarg(substlist(s))
      case Sl(List(Sa("mkprogarg"), Ss(s))) => val p = prs(s); Progarg(p.infer_prog(p.whole(p.parse_preprog())))
      case Sl(List(Sa("mkindhyparg"), Sl(List(Sa(it))), Ss(pre), s, Ss(post), Sa(v), Ss(pred))) =>
        Indhyparg(if (it == "mkstandardinductiontype") Standardinductiontype else Nonstandardinductiontype,
          fma(pre), fma(post), asxov(expr(v, None)), substlist(s), fma(pred))
      case Sl(List(Sa("mkfmaarg"), Ss(s))) => Fmaarg(fma(s))
      case Sl(List(Sa("mkseqsubstarg"), a, s, sl)) => SeqSubstarg(kiv.proof.Seq(fl(a), fl(s)), substlist(sl))
      case Sl(List(Sa("mkemptyarg"))) => Emptyarg
      case Sl(List(Sa("mkintboolarg"), Sa(n), Sa(b))) if n.matches("-?[0-9]+") => Intboolarg(n.toInt, b == "true")
      case Sl(List(Sa("mkinserteqarg"), p, Sa(r), Sa(d), Sl(Sa("list") :: l))) => Inserteqarg(pos(p), r == "l->r", d == "drop", l.map(ints))
      case Sl(List(Sa("mkexrarg"), p, q)) => Exrarg(pos(p), quant(q))
      case Sl(List(Sa("mkcasedarg"), p, is)) => Casedarg(pos(p), ints(is))
      case Sl(List(Sa("mknamearg"), Ss(s))) => Namearg(s)
      case _ => bad(x)
    }
    sread(text) match {
      case Sl(Sa("list") :: steps) => steps.map {
        case Sl(List(Sa("mkpair"), Ss(n), a)) => (n.trim, arg(a))
        case y => bad(y)
      }
      case y => bad(y)
    }
  }
}
