/*
 * Turns types, expressions, programs, sequents, theorems and modules into text, and modules also
 * into HTML pages. xpp dispatches on the runtime class to private printers and falls back to
 * case-class structure. pp adds plain strings, lists and theorems on top, and htmlpp lays out a
 * whole module. The line width and the map from spec names to link targets are shared mutable
 * state read by htmlpp, so they must be set before printing.
 */
package kiv.printer

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{PatOp1, PatRvardecl, PatVardecl, Termmv}
import kiv.parser.{PreId, PrePExpr, PreVdecl, PreExceptionSpecification, PreOpOrOpmv}
import kivbasic.printer.{Prepenv, Prepobj}

def prep_preid(pe: Prepenv, container: Any, pos: Int, id: PreId): Prepobj =
  // An identifier prints as the name of its type-variable symbol.
  new Prepobj(container, pos, id.pretypevarsym.sym.name)

/** xpp prints the plain syntax the parser reads back (Unicode connectives, see kiv.parser.Parse);
 *  pp is the readable form: strings unchanged, lists comma-separated, otherwise as xpp. */
object Prettyprint {
  private var linewidth = 80
  private var aliases: Map[String, String] = Map()

  /**
   * Returns the previous width so the caller can restore it.
   */
  def set_line_width(w: Int): Int = { val old = linewidth; linewidth = w; old }

  def alias(): Unit = aliases = Map()
  /**
   * Pairs specs with links by position, dropping unmatched extras on either side; later entries
   * overwrite earlier ones for the same name.
   */
  def alias_loop(specs: List[kiv.spec.Spec], links: List[String]): Unit = aliases ++= specs.map(_.specname).zip(links)

  /** A module as an HTML page: one part per line, long lines wrapped at the line width, used specs linked. */
  def htmlpp(x: Any): String = {
    // "&" is replaced first so the "&" inside the entities added next is not escaped again.
    def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    def spec(s: kiv.spec.Spec) = aliases.get(s.specname).map(l => "<a href=\"" + l + "\">" + esc(s.specname) + "</a>").getOrElse(esc(s.specname))
    def wrap(s: String): List[String] =
      if (s.length <= linewidth) List(s)
      else {
        // Breaks at the last space at or before index linewidth when it lies beyond index 4, and
        // otherwise cuts hard at linewidth. With width 80 and a space at 70, the first line takes
        // 70 characters and the rest continues indented by six spaces.
        val i = s.lastIndexOf(' ', linewidth) match { case j if j > 4 => j case _ => linewidth }
        s.substring(0, i) :: wrap("      " + s.substring(i).trim)
      }
    // Wrapping happens before escaping, so the width counts raw characters rather than entities.
    def lines(l: List[String]) = l.flatMap(wrap).map(esc).mkString("\n")
    def impl(a: String, p: Proc, fpl: Fpl, com: String) =
      "  " + a + " implemented by " + xpp(p) + (if (fpl.allparams.isEmpty) "" else xpp(fpl)) + (if (com == "") "" else "   // " + com)
    val (title, body) = x match {
      case m: kiv.module.StateModule1 =>
        val ops = m.opprocreplist.map {
          case kiv.module.OpRep(op, args, cproc, fpl, _, _, com) =>
            // Arguments appear in parentheses only when the operation has any.
            impl(xpp(op) + (if (args.isEmpty) "" else args.map(xpp).mkString("(", ", ", ")")), cproc, fpl, com)
          case kiv.module.ProcRep(aproc, afpl, _, cproc, cfpl, _, _, com) => impl(xpp(aproc) + xpp(afpl), cproc, cfpl, com)
        }
        val rels = m.absrels.map(r => "  " + xpp(r.exportpolysort) + " by " + xpp(r.impltype) + ": " + xpp(r.absfma))
        (m.modulespec.specname, "state module " + spec(m.modulespec) + "\nexport " + spec(m.exportspec) +
          "\nimport " + spec(m.importspec) + "\n" + lines("abstraction relation" :: rels) + "\n" + lines("operations" :: ops))
      case m: kiv.module.Module =>
        (m.modulespec.specname, "module " + spec(m.modulespec) + "\nimplementation " + spec(m.implemspec) + "\n" +
          lines("theorems" :: m.theoremlist.map(t => "  " + pp(t))))
      // Any other value is printed with pp and gets an empty title.
      case _ => ("", lines(List(pp(x))))
    }
    "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body><pre>\n" + body + "\n</pre></body></html>\n"
  }

  def pp(x: Any): String = x match {
    case s: String => s
    // Nested lists are flattened into one comma-separated sequence.
    case l: List[?] => l.map(pp).mkString(", ")
    case (a, b) => "(" + pp(a) + ", " + pp(b) + ")"
    case t: kiv.spec.Theorem => t.theoremname + ": " + xpp(t.theoremseq)
    case l: kiv.latex.Htmllink => l.href
    case _ => xpp(x)
  }

  def lformat(fmt: String, args: Any*): String =
    // The -1 limit keeps trailing empty pieces, and zipAll pads with "". So lformat("a~Ab~A", 1,
    // 2) gives "a1b2", and lformat("x", 1, 2) appends the extra argument to give "x12".
    fmt.split("~A", -1).toList.zipAll(args.map(pp), "", "").map(p => p._1 + p._2).mkString

  /**
   * Case order matters because case classes are also Products and would otherwise fall into the
   * generic ppgen case. null does not match any type pattern, so it reaches its own case.
   */
  def xpp(x: Any): String = x match {
    case t: Type => ppty(t)
    case e: Expr => ppex(e, 0)
    case p: Prog => ppprog(p)
    case kiv.proof.Seq(ant, suc) => (ant.map(ppex(_, 0)).mkString(", ") + " ⊢ " + suc.map(ppex(_, 0)).mkString(", ")).trim
    case op: NumOp => opname(op)
    case PatOp1(op) => op.opsym.name
    case Termmv(s, _) => s.name
    case PatVardecl(x, t) => xpp(x) + " = " + xpp(t)
    case PatRvardecl(x) => xpp(x) + " = ?"
    case c: TyCo => c.tycosym.name
    case p: Proc => p.procsym.name
    case Fpl(v, r, o) => secs(v, r, o)
    case a: Assign => ppasg(a)
    case d: Vdecl => ppvdecl(d, " = ")
    // Pre-trees print through their typed result, so an untyped one raises a Typeerror through
    // restyped.
    case p: PrePExpr => xpp(p.make_printable)
    case p: PreVdecl => xpp(p.make_printable)
    case p: PreExceptionSpecification => xpp(p.make_printable)
    case p: PreOpOrOpmv => xpp(p.make_printable_preoporopmv)
    case s: String => s
    case s: Symbol => s.name
    case l: List[?] => l.map(xpp).mkString(", ")
    case b: Boolean => b.toString
    case n: Number => n.toString
    case c: Char => c.toString
    case p: Product => ppgen(p)
    case null => "null"
    case _ => x.getClass.getSimpleName
  }

  private def ppgen(p: Product): String =
    // Prints the class prefix and fields, so Foo(a, b) becomes "Foo(a, b)". An object without
    // fields prints its bare name.
    p.productPrefix + (if (p.productArity == 0) "" else p.productIterator.map(xpp).mkString("(", ", ", ")"))

  /* types */
  private def ppty(t: Type): String = t match {
    case v: TyOv => "'" + v.typevarsym.name
    // typelist holds the argument types and typ the result; function-typed arguments get
    // parentheses from pptyb.
    case _ if t.funtypep => t.typelist.map(pptyb).mkString(" × ") + " → " + ppty(t.typ)
    case _ if t.tupletypep => t.typeargs.map(pptyb).mkString("(", " × ", ")")
    case TyAp(c, Nil) => c.tycosym.name
    case TyAp(c, args) => c.tycosym.name + args.map(ppty).mkString("[", ", ", "]")
  }
  private def pptyb(t: Type) = if (t.funtypep) "(" + ppty(t) + ")" else ppty(t)

  /* expressions: priorities as in the parser; an operand of lower priority than its context gets parentheses */
  private def symbolicp(s: String) = s.nonEmpty && s.forall(c => !(c.isLetterOrDigit || c == '_' || c == '#'))
  private def infixprec(s: String): Int = s match {
    case "↔" => 1 case "→" => 2 case "∨" => 3 case "∧" => 4
    case "=" | "≠" | "<" | "≤" | ">" | "≥" | "∈" => 6
    case "*" | "/" => 8
    // Every other symbolic operator gets 7, between comparisons (6) and "*" or "/" (8).
    case _ => 7
  }
  private def opname(op: NumOp): String = op match {
    case o: Op => o.opsym.name
    case Numint(n, _) => n.toString
    case Numstring(s, _) => "\"" + s + "\""
    case _ => op.getClass.getSimpleName
  }
  private def paren(p: Int, ctx: Int, s: String) = if (p < ctx) "(" + s + ")" else s

  private def ppex(e: Expr, ctx: Int): String = e match {
    case x: Xov => x.xovsym.name
    // A symbolic operation standing alone is parenthesised, as in "(+)".
    case InstOp(op, _) => val n = opname(op); if (symbolicp(n) && op.isInstanceOf[Op]) "(" + n + ")" else n
    case Ap(InstOp(op, _), List(a)) if opname(op) == "¬" => paren(5, ctx, "¬ " + ppex(a, 5))
    case Ap(InstOp(op, _), List(a, b)) if symbolicp(opname(op)) =>
      val n = opname(op); val p = infixprec(n)
      // For ↔ and → (priority ≤ 2) the right operand keeps priority p, making them
      // right-associative: a → (b → c) prints without parentheses. Other operators are
      // left-associative: a - (b - c) prints its right operand in context 8 > 7, so it gets
      // parentheses.
      paren(p, ctx, ppex(a, if (p <= 2) p + 1 else p) + " " + n + " " + ppex(b, if (p <= 2) p else p + 1))
    // The function is printed in context 10, so any compound function gets parentheses; arguments
    // start again at 0.
    case Ap(f, args) => paren(9, ctx, ppex(f, 10) + args.map(ppex(_, 0)).mkString("(", ", ", ")"))
    // Binders have priority 0, so they are parenthesised in any context above 0.
    case All(vl, f) => paren(0, ctx, "∀ " + vl.map(_.xovsym.name).mkString(", ") + ". " + ppex(f, 0))
    case Ex(vl, f) => paren(0, ctx, "∃ " + vl.map(_.xovsym.name).mkString(", ") + ". " + ppex(f, 0))
    case Lambda(vl, f) => paren(0, ctx, "λ " + vl.map(_.xovsym.name).mkString(", ") + ". " + ppex(f, 0))
    // Modal operators share priority 5 with negation, so their formula is parenthesised only when
    // its priority is below 5.
    case Diae(p, f, _) => paren(5, ctx, "⟨" + xpp(p) + "⟩ " + ppex(f, 5))
    case Sdiae(p, f, _) => paren(5, ctx, "⟨|" + xpp(p) + "|⟩ " + ppex(f, 5))
    case Box(p, f, _) => paren(5, ctx, "[" + xpp(p) + "] " + ppex(f, 5))
    case _ => ppgen(e.asInstanceOf[Product])
  }

  /* parameter lists `(v, ...; r, ...; o, ...)` without trailing empty sections */
  private def secs(v: List[Any], r: List[Any], o: List[Any]) =
    (if (o.nonEmpty) List(v, r, o) else if (r.nonEmpty) List(v, r) else List(v)).map(_.map(xpp).mkString(", ")).mkString("(", "; ", ")")

  /* programs: bodies of if, while and let always in braces */
  private def blk(p: Prog) = "{ " + ppprog(p) + " }"
  private def ppasg(a: Assign): String = a match {
    case Asg(x, t) => xpp(x) + " := " + xpp(t)
    case Rasg(x) => xpp(x) + " := ?"
    case _ => ppgen(a.asInstanceOf[Product])
  }
  private def ppvdecl(d: Vdecl, sep: String): String = d match {
    case Vardecl(x, t) => xpp(x) + sep + xpp(t)
    case Rvardecl(x) => xpp(x) + sep + "?"
  }
  private def ppprog(p: Prog): String = p match {
    case Skip => "skip"
    case Abort => "abort"
    case Parasg1(l) => l.map(ppasg).mkString(", ")
    // A composition nested on the right is braced, so Comp(p1, Comp(p2, p3)) prints "p1; { p2; p3
    // }".
    case Comp(p1, p2: Comp) => ppprog(p1) + "; " + blk(p2)
    case Comp(p1, p2) => ppprog(p1) + "; " + ppprog(p2)
    // The else branch is printed only when the optional second program is present.
    case If(b, p1, p2) => "if " + xpp(b) + " then " + blk(p1) + p2.map(" else " + blk(_)).getOrElse("")
    case While(b, p1) => "while " + xpp(b) + " do " + blk(p1)
    case Let(vdl, p1) => "let " + vdl.map(ppvdecl(_, " = ")).mkString(", ") + " in " + blk(p1)
    case Call(proc, Apl(v, r, o)) => "call " + proc.procsym.name + secs(v, r, o)
    // The returned variable is printed only when one is given.
    case ReturnAsg(x, b) => "returnasg " + x.map(xpp(_) + " ").getOrElse("") + blk(b)
    case _ => ppgen(p.asInstanceOf[Product])
  }
}
