/*
 * Computes sequent-calculus rule steps and grafts them onto a proof tree. premises turns a rule
 * name and argument into the new goal sequents, or throws Typeerror when the rule does not fit.
 * apply_step puts a Ruletree with those premises in place of open goal n and renumbers the goal
 * infos. rule_app and ckivrule_app run apply_step on the current unit's Devinfo, and replay runs a
 * whole (rule, argument) script from one sequent. Lemma sequents come from a Lemmas function built
 * by lemmas_from, and every stored argument is first put into script form by script_arg.
 */
package kiv.rule

import scala.annotation.tailrec
import kiv.expr._
import kiv.expr.FormulaPattern.{Con, Eq, Equiv, Imp}
import kiv.signature.GlobalSig
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.proof._
import kiv.gui.BasicIO
import kiv.printer.Prettyprint.pp
import kivbasic.util.{Failure, KIVError, Typeerror}

/**
 * The rule engine. Rules (name: argument):
 *  axiom (φ ⊢ φ, ⊢ true, ⊢ t = t, false ⊢): Emptyarg; weakening: Fmaposlistarg; cut formula: Fmaarg;
 *  conjunction right, implication right: Emptyarg or Fmaposarg; all left, exists right: Termlistarg or Exrarg;
 *  insert lemma, insert rewrite lemma: ApplyLemmaarg / Rewritearg, or their script form
 *  Rulearglist(List(Namearg(name), Namearg(spec), Namearg(inst), Substlistarg(..))).
 * A tree node keeps the script form of its argument, so extract_proofscript prints and replays.
 */
object ContextFct {
  /** Finds a lemma: (Some((spec, inst)) or None for the unit's own base, name) => its sequent. */
  type Lemmas = (Option[(String, String)], String) => Seq

  /**
   * The final error cases of premises use this list to tell a known rule with a bad argument from
   * an unknown rule, and they print it in that order.
   */
  val rulenames = List("axiom", "weakening", "cut formula", "conjunction right", "implication right", "all left",
    "exists right", "insert lemma", "insert rewrite lemma")

  /**
   * Its result type is Nothing, so a call can stand in any expression, such as the default of
   * getOrElse.
   */
  private def err(s: String): Nothing = throw Typeerror(s)

  private def fmas(goal: Seq, left: Boolean) = if (left) goal.ant else goal.suc

  /**
   * Positions are 1-based, so position r3 on a two-formula succedent throws, and position k reads
   * index k - 1.
   */
  private def fma_at(goal: Seq, p: Fmapos): Expr = {
    val fl = fmas(goal, p.theloc.leftlocp)
    if (p.thepos < 1 || p.thepos > fl.length) err("There is no formula at position " + p.pp_fmapos)
    fl(p.thepos - 1)
  }

  /** The formula the rule works on: the one at the given position, or the first fitting one on that side. */
  private def pick(rule: String, goal: Seq, arg: Rulearg, left: Boolean, what: String)(ok: Expr => Boolean): (Int, Expr) =
    // Returns a 0-based index. For example, Emptyarg on the succedent [p, a ∧ b] for a conjunction
    // gives (1, a ∧ b).
    arg match {
      case Fmaposarg(p) =>
        val f = fma_at(goal, p)
        // fma_at runs first, so an out-of-range position reports that no formula is there before
        // any side or shape check.
        if (p.theloc.leftlocp != left || !ok(f)) err("The formula at " + p.pp_fmapos + " is not " + what)
        (p.thepos - 1, f)
      case Emptyarg =>
        val i = fmas(goal, left).indexWhere(ok)
        if (i < 0) err("Rule " + rule + ": the " + (if (left) "antecedent" else "succedent") + " has no formula that is " + what)
        (i, fmas(goal, left)(i))
      case _ => err("Wrong argument for rule " + rule)
    }

  /**
   * Types are interned, so eq is type equality. lazyZip stops at the shorter list, and quant_rule
   * has already made both lengths equal.
   */
  private def instance(vl: List[Xov], body: Expr, ts: List[Expr]): Expr = {
    vl.lazyZip(ts).foreach((x, t) => if (!(x.typ eq t.typ))
      err("Type mismatch: the term " + pp(t) + " has type " + pp(t.typ) + ", the variable " + pp(x) + " has type " + pp(x.typ)))
    body.subst(vl, ts, false, false)
  }

  /**
   * Returns the index and the instantiated body. The quantified formula itself is not removed.
   */
  private def quant_rule(rule: String, goal: Seq, arg: Rulearg, left: Boolean): (Int, Expr) = {
    val (parg, ts) = arg match {
      // thequanttermlist throws Typeerror for a Quantprog, so a program as instance is rejected
      // here.
      case Exrarg(p, q) => (Fmaposarg(p), q.thequanttermlist)
      case Termlistarg(ts) => (Emptyarg, ts)
      case Emptyarg => err("Rule " + rule + " needs terms for the quantified variables")
      case _ => err("Wrong argument for rule " + rule)
    }
    val what = (if (left) "a universal" else "an existential") + " formula with " + ts.length + " variable(s)"
    pick(rule, goal, parg, left, what) {
      // The side fixes the quantifier (∀ only on the left, ∃ only on the right), and the variable
      // count must match the term count.
      case All(vl, _) => left && vl.length == ts.length
      case Ex(vl, _) => !left && vl.length == ts.length
      case _ => false
    } match {
      case (i, All(vl, body)) => (i, instance(vl, body, ts))
      case (i, Ex(vl, body)) => (i, instance(vl, body, ts))
      case _ => err("Rule " + rule + " is not applicable")
    }
  }

  /**
   * Lemma arguments become Rulearglist(name, spec, inst, substitution), with empty strings when no
   * spec is given. The computed sequent and instantiation are dropped, so only the user's choice
   * is stored and replayed. Any other argument is returned as it is.
   */
  def script_arg(arg: Rulearg): Rulearg = {
    def ref(name: String, o: Option[(String, String)], i: Instlist) = {
      val (xs, ts) = i.subst.toList.unzip
      Rulearglist(List(Namearg(name), Namearg(o.map(_._1).getOrElse("")), Namearg(o.map(_._2).getOrElse("")),
        Substlistarg(Substlist(xs, ts))))
    }
    arg match {
      case a: ApplyLemmaarg => ref(a.applylemmaname, a.applylemmaoptspecinst, a.applylemmainst)
      case a: Rewritearg => ref(a.rewritelemmaname, a.rewriteoptspecinst, a.rewriteinst)
      case _ => arg
    }
  }

  /** The instantiation of a lemma for (variable, term) pairs, matching variables by name (as ApplyRuleCommand does). */
  private def lemma_instlist(seq: Seq, pairs: List[(Xov, Expr)], name: String): Instlist = {
    // Each given variable is matched by symbol to a free variable of the lemma, so only the term's
    // type is checked, against that variable's type. Type matches accumulate in ts. If a variable
    // is given twice, the later term replaces the earlier one.
    val free = seq.free
    pairs.foldLeft(Instlist(Map(), Map())) { case (Instlist(s, ts), (x, t)) =>
      val genx = free.find(_.xovsym == x.xovsym).getOrElse(err("Variable " + x.xovsym.name + " does not occur in lemma " + name))
      val ts1 = genx.typ.mtch_type(t.typ, ts).getOrElse(
        err("Type " + pp(t.typ) + " of the term for " + x.xovsym.name + " does not fit the lemma's " + pp(genx.typ)))
      Instlist(s + (genx -> t), ts1)
    }
  }

  /**
   * The type substitution is applied to the formulas and to the substituted variables before the
   * term substitution, so a lemma variable x:a under a ↦ nat is found as x:nat.
   */
  def inst_seq(seq: Seq, il: Instlist): Seq = {
    val ts = il.tysubst
    val (xs, terms) = il.subst.toList.unzip
    Seq(seq.ant.map(_.typesubst(ts)), seq.suc.map(_.typesubst(ts))).subst_seq(xs.map(_.typesubst_xov(ts)), terms, false, false)
  }

  private def lemma_seq(rule: String, arg: Rulearg, lemmas: Lemmas): Seq = arg match {
    // An empty sequent marks an argument whose lemma was not computed; such an argument falls
    // through to the lookup by name.
    case a: ApplyLemmaarg if a.seq != Seq(Nil, Nil) => inst_seq(a.seq, a.instlist)
    case a: Rewritearg if a.seq != Seq(Nil, Nil) => inst_seq(a.seq, a.instlist)
    case _ => script_arg(arg) match {
      case Rulearglist(List(Namearg(name), Namearg(spec), Namearg(inst), Substlistarg(sl))) =>
        // An empty spec name means the unit's own lemma base; inst is only used together with a
        // spec.
        val seq = lemmas(if (spec == "") None else Some((spec, inst)), name)
        inst_seq(seq, lemma_instlist(seq, sl.suvarlist.zip(sl.sutermlist), name))
      case Emptyarg => err("Rule " + rule + " needs a lemma name")
      case _ => err("Wrong argument for rule " + rule)
    }
  }

  /** The premises of applying rule with arg to goal; Typeerror if it is not applicable. */
  def premises(rule: String, arg: Rulearg, goal: Seq, lemmas: Lemmas): List[Seq] = {
    val Seq(ant, suc) = goal
    (rule, arg) match {
      case ("axiom", Emptyarg) =>
        // The goal closes, with no premises, if the succedent holds a syntactically equal t = t,
        // true, or a formula that is also in the antecedent, or if the antecedent holds false.
        if (suc.exists { case Eq(a, b) if a == b => true case f => f.truep || ant.contains(f) } || ant.exists(_.falsep)) Nil
        else err("Axiom is not applicable: no formula is on both sides, no true or t = t on the right, no false on the left")
      case ("weakening", Fmaposlistarg(ps)) =>
        // Every position is validated before any formula is dropped. For example, [l1, r2] on ant
        // [a, b] and suc [c, d, e] leaves ant [b] and suc [c, e], and duplicate positions drop
        // nothing extra.
        ps.foreach(fma_at(goal, _))
        def keep(fl: List[Expr], left: Boolean) =
          fl.zipWithIndex.filterNot((_, i) => ps.exists(p => p.theloc.leftlocp == left && p.thepos == i + 1)).map(_._1)
        List(Seq(keep(ant, true), keep(suc, false)))
      case ("cut formula", Fmaarg(phi)) =>
        // The first premise has to prove phi; the second may use it as an assumption.
        if (!(phi.typ eq GlobalSig.bool_type)) err("The cut formula " + pp(phi) + " is not a formula")
        List(Seq(ant, phi :: suc), Seq(phi :: ant, suc))
      case ("conjunction right", _) =>
        pick(rule, goal, arg, false, "a conjunction") { case Con(_, _) => true case _ => false } match {
          // Each conjunct replaces the conjunction at the same index, so the other formulas keep
          // their positions.
          case (i, Con(a, b)) => List(Seq(ant, suc.updated(i, a)), Seq(ant, suc.updated(i, b)))
          case _ => err("Rule conjunction right is not applicable")
        }
      case ("implication right", _) =>
        pick(rule, goal, arg, false, "an implication") { case Imp(_, _) => true case _ => false } match {
          // The premise of the implication goes to the front of the antecedent, and the conclusion
          // takes the implication's place.
          case (i, Imp(a, b)) => List(Seq(a :: ant, suc.updated(i, b)))
          case _ => err("Rule implication right is not applicable")
        }
      // The instance is added at the front while the quantified formula stays, so it can be
      // instantiated again.
      case ("all left", _) => List(Seq(quant_rule(rule, goal, arg, true)._2 :: ant, suc))
      case ("exists right", _) => List(Seq(ant, quant_rule(rule, goal, arg, false)._2 :: suc))
      case ("insert lemma", _) =>
        val Seq(lant, lsuc) = lemma_seq(rule, arg, lemmas)
        // For the lemma a ⊢ b, c the premises are b::ant ⊢ suc, then c::ant ⊢ suc, then ant ⊢
        // a::suc, the last proving the lemma's precondition.
        lsuc.map(f => Seq(f :: ant, suc)) ++ lant.map(f => Seq(ant, f :: suc))
      case ("insert rewrite lemma", _) =>
        val Seq(lant, lsuc) = lemma_seq(rule, arg, lemmas)
        val (l, r) = lsuc match {
          case List(Eq(l, r)) => (l, r)
          case List(Equiv(l, r)) => (l, r)
          case _ => err("A rewrite lemma must have one equation or equivalence as its succedent")
        }
        // Every occurrence of l, on both sides, becomes r.
        val g = Seq(ant.map(_.subst_trm(l, r)), suc.map(_.subst_trm(l, r)))
        if (g == goal) err("The goal contains no " + pp(l) + " to rewrite")
        // The rewritten goal comes first, followed by one side goal for each antecedent formula of
        // the lemma.
        g :: lant.map(f => Seq(ant, f :: suc))
      // This case is only reached by rules whose earlier cases did not accept Emptyarg, such as
      // weakening or cut formula.
      case (_, Emptyarg) if rulenames.contains(rule) => err("Rule " + rule + " needs an argument, use: rule " + rule + " ...")
      case _ if rulenames.contains(rule) => err("Wrong argument for rule " + rule)
      case _ => err("Unknown rule " + rule + ". Rules: " + rulenames.mkString(", "))
    }
  }

  /** Replaces open goal n (its sequent is goal) by the rule step; the new goals take its place in the goal list. */
  def apply_step(tree: Tree, infos: List[Goalinfo], n: Int, goal: Seq, rule: String, arg: Rulearg, origin: String,
                 lemmas: Lemmas): (Tree, List[Goalinfo]) = {
    // premises runs before the tree changes, so a rule that does not apply leaves tree and infos
    // as they were.
    val ps = premises(rule, arg, goal, lemmas)
    val t = tree.replace_goal(n, Ruletree(goal, rule, script_arg(arg), ps, Comment("")))
    // With goals 1..3, n = 2 and two premises, the list becomes [g1, new, new, g3], renumbered
    // 1..4. The 0 numbers are placeholders for this renumbering. An axiom step has no premises and
    // removes goal n.
    val is = infos.take(n - 1) ++ ps.map(_ => Goalinfo(Maingoaltype, 0, origin)) ++ infos.drop(n)
    (t, is.zipWithIndex.map((g, i) => g.copy(goalno = i + 1)))
  }

  /**
   * A Failure from either lookup becomes a Typeerror naming the lemma and, if given, its spec,
   * with the instance in brackets only when it is non-empty.
   */
  def lemmas_from(base: Lemmabase, sbs: List[Speclemmabase]): Lemmas = (o, name) => try {
    o match {
      case None => base.theseqlemmas.get_lemma(name).thelemma
      case Some((spec, inst)) => sbs.get_speclemma_plus(spec, inst, name)
    }
  } catch {
    case Failure =>
      err("Unknown lemma " + name + o.map((s, i) => " from specification " + s + (if (i == "") "" else "[" + i + "]")).getOrElse(""))
  }

  def base_lemmas(base: Lemmabase): Lemmas = lemmas_from(base, base.speclemmabases)

  /** Applies the rule to open goal n of the current proof; the next goal is chosen by Devinfo.put_tree. */
  def rule_app(d: Devinfo, n: Int, goal: Seq, rule: String, arg: Rulearg, origin: String): Devinfo = {
    val ui = d.get_unitinfo
    script_arg(arg) match {
      // Only own-base references (empty spec) are compared with the current proof's name.
      case Rulearglist(Namearg(name) :: Namearg("") :: _) if name == ui.unitinfosysinfo.proofname =>
        err("Lemma " + name + " cannot be used in its own proof")
      case _ =>
    }
    val lemmas = lemmas_from(ui.unitinfobase, ui.unitinfosysinfo.sysdatas.speclemmabases)
    val (t, is) = apply_step(ui.unitinfoctree, ui.unitinfoseqinfo, n, goal, rule, arg, origin, lemmas)
    d.put_tree(t, is)
  }

  def ckivrule_app(d: Devinfo, rule: String, arg: Rulearg, testres: Testres): Devinfo = {
    val ui = d.get_unitinfo
    val si = ui.unitinfosysinfo
    if (!si.sysstate.isInstanceOf[Goalstate] || si.currentgoal == 0) BasicIO.print_error_anyfail("No goal to apply a rule to")
    // The backtrack point stores the tree, goal infos and base from before the step.
    val d0 = d.set_devinfosysinfo(si.set_a_backtrackpoint(ui.unitinfoctree, ui.unitinfoseqinfo, ui.unitinfobase))
    // The rule name is also passed as the origin recorded in the new goal infos.
    val d1 = rule_app(d0, si.currentgoal, ui.unitinfoseq, rule, arg, rule)
    d1.correct_window
    d1
  }

  /** Replays script on seq from its first goal; stops at the first step that fails. */
  def replay(seq: Seq, script: List[(String, Rulearg)], lemmas: Lemmas): Tree = {
    // n is the 1-based goal being worked on, and t.prems(n - 1) is its sequent.
    @tailrec def loop(t: Tree, is: List[Goalinfo], n: Int, sc: List[(String, Rulearg)]): Tree = sc match {
      case (rule, arg) :: rest if n > 0 =>
        // A step that throws Failure or a KIVError ends the replay with the tree built so far; the
        // rest of the script is dropped.
        val step = try { Some(apply_step(t, is, n, t.prems(n - 1), rule, arg, rule, lemmas)) }
                   catch { case Failure => None case _: KIVError => None }
        step match {
          // The first new premise takes place n, so work stays at n while it exists. Closing goal
          // 3 of 3 moves work to goal 1, and no goals left gives 0, which ends the loop.
          case Some((t1, is1)) => loop(t1, is1, if (n <= is1.length) n else if (is1.isEmpty) 0 else 1, rest)
          case None => t
        }
      case _ => t
    }
    // The sequent itself is the starting tree, with one goal numbered 1.
    loop(seq, List(Goalinfo(Maingoaltype, 1, "")), 1, script)
  }
}
