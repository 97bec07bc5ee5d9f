/*
 * Checks that rule arguments survive a round trip through proof-script text: each form in the
 * first test's list is printed by ProofScript.print_proofscript_readable and read back by
 * Parse.parse_proofscript into an equal list, while an ApplyLemmaarg is expected to be refused by
 * the printer.
 */
package kiv.command

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kiv.expr.Lib._
import kiv.instantiation.{Instlist, Substlist}
import kiv.parser.Parse
import kiv.rule._
import kivbasic.util.Typeerror

class ProofScriptTest {
  private val (l1, r2) = (Fmapos(Leftloc, 1), Fmapos(Rightloc, 2))
  /**
   * One substitution list (x replaced by g(y)), reused by the Substlistarg, Indhyparg and
   * SeqSubstarg entries so that each of them prints it the same way.
   */
  private val sl = Substlist(List(x), List(e("g(y)")))

  @Test def every_argument_form_prints_and_reads_back(): Unit = {
    val script = List(
      "a" -> Fmaposarg(l1), "b" -> Termarg(e("f(x, y)")), "c" -> Vararg(z), "d" -> Vartermarg(x, e("g(z)")),
      "e" -> Varlistarg(List(x, y)), "f" -> Rulearglist(List(Namearg("n"), Emptyarg)), "g" -> Termlistarg(Nil),
      "h" -> Fmalistarg(List(e("le(x, y)"), e("true"))), "i" -> Fmaposlistarg(List(l1, r2)), "j" -> Substlistarg(sl),
      "k" -> Progarg(pr("x := g(x); skip")), "l" -> Indhyparg(Nonstandardinductiontype, e("le(x, y)"), e("le(y, x)"), x, sl, e("true")),
      "m" -> Fmaarg(e("∀ x. le(x, x)")), "n" -> SeqSubstarg(sq("le(x, y) ⊢"), sl), "o" -> Emptyarg,
      "p" -> Intboolarg(3, false), "q" -> Inserteqarg(r2, true, false, List(List(1, 2), Nil)),
      "r" -> Exrarg(l1, Quantprog(pr("skip"))), "s" -> Exrarg(r2, Quanttermlist(List(x))),
      "t" -> Exrarg(r2, Extquanttermlist(List(y), true, false, true)), "u" -> Casedarg(l1, List(2, 1)), "v" -> Namearg("lemma"))
    val text = ProofScript.print_proofscript_readable(script)
    // Each step is a mkpair whose name is padded to four characters ("   a"), so the reader must
    // trim the names for the equality check below to hold.
    assertTrue(text.startsWith("(list\n\n(mkpair \"   a\"\n   (Fmaposarg (mkfmapos (Leftloc) 1)))\n"), text)
    // Indhyparg prints its substitution list right after the first formula, ahead of the second
    // formula and the variable, which is not its constructor order; the reader has to follow the
    // printed order.
    assertTrue(text.contains("(mkindhyparg (mknonstandardinductiontype) %\"le(x, y)\" (mksubstlist %\"[x]\" %\"[g(y)]\") %\"le(y, x)\" x %\"true\")"), text)
    assertEquals(script, Parse.parse_proofscript(text, csig))
  }

  @Test def lemma_arguments_have_no_script_form(): Unit = {
    val arg = ApplyLemmaarg("l", None, Instlist(Map(), Map()), sq("⊢"), Instlist(Map(), Map()))
    // The printer has no script form for ApplyLemmaarg and reports it as a Typeerror whose single
    // message names the class.
    val err = assertThrows(classOf[Typeerror], () => ProofScript.print_rulearg_readable(arg))
    assertEquals(List("Printing rule argument of class ApplyLemmaarg for proofscript not yet implemented"), err.errorstringlist)
  }
}
