/*
 * Checks renaming and substitution on programs. Renaming keeps a program identical when nothing
 * changes and renames a bound variable apart from the target. Substitution refuses inputs that
 * break its preconditions, and each refusal is recognised by a part of its Typeerror message.
 */
package kiv.expr

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kivbasic.util.Typeerror
import Lib._

class SubstReplProgTest {
  @Test def repl_renames_free_variables_and_keeps_unchanged_programs(): Unit = {
    val prog = pr("x := f(x, y); y := g(x)")
    assertEquals("z := f(z, y); y := g(z)", show(prog.repl(List(x), List(z), false)))
    // z does not occur, so repl returns the same object, as it does for empty lists.
    assertSame(prog, prog.repl(List(z), List(x), false))
    assertSame(prog, prog.repl_test(Nil, Nil, false))
  }

  @Test def repl_renames_a_declared_variable_apart_from_the_target(): Unit = {
    // The target y is bound by the let, so the bound y is first renamed to y0 and x then becomes y
    // without capture; renaming the bound y alone changes nothing free.
    assertEquals("let y0 = g(y) in { y := y0 }", show(pr("let y = g(x) in { x := y }").repl(List(x), List(y), false)))
    assertEquals("let y = g(x) in { x := y }", show(pr("let y = g(x) in { x := y }").repl(List(y), List(z), false)))
  }

  @Test def parallel_assignment_onto_one_variable_is_refused(): Unit = {
    // Replacing y by x makes both parallel assignments write x, which is refused.
    val e1 = assertThrows(classOf[Typeerror], () => pr("x := g(x), y := g(y)").repl(List(y), List(x), false))
    assertTrue(e1.errorstringlist.head.contains("duplicate assigned vars"))
  }

  @Test def substflex_and_tlsubst_prog_substitute_and_check_their_arguments(): Unit = {
    assertEquals("X := f(g(y), y)", show(pr("X := f(X, y)").substflex(List(X), List(e("g(y)")))))
    val prog = pr("x := g(X)")
    // With the flag true, X may be replaced by the variable y; each call to err below breaks one
    // precondition: the flag false, lists of unequal length, a repeated variable, a bool term for
    // a nat variable, and a term g(y) that is not a plain variable.
    assertEquals("x := g(y)", show(prog.tlsubst_prog(Nil, List(X), List(y), true)))
    def err(vl: List[Xov], tl: List[Expr], selp: Boolean) =
      assertThrows(classOf[Typeerror], () => prog.tlsubst_prog(Nil, vl, tl, selp)).errorstringlist.head
    assertTrue(err(List(X), List(y), false).contains("sel? = Nil"))
    assertTrue(err(List(X), Nil, true).contains("of different length"))
    assertTrue(err(List(X, X), List(y, y), true).contains("duplicates in variables"))
    assertTrue(err(List(X), List(e("true")), true).contains("incorrect types"))
    assertTrue(err(List(X), List(e("g(y)")), true).contains("unprimed access forms required"))
    // substflex_dlprog accepts only flexible variables, so x is refused.
    assertTrue(assertThrows(classOf[Typeerror], () => prog.substflex_dlprog(List(x), List(y))).errorstringlist.head.contains("non-flexible"))
  }

  @Test def repl_adjust_renames_clashing_replacement_variables_first(): Unit = {
    // y already occurs in the program, so it is renamed to y0 before x becomes y.
    assertEquals("y := y0", show(pr("x := y").repl_adjust(List(x), List(y), false)))
    val prog = pr("x := y")
    assertSame(prog, prog.repl_adjust(List(x), List(x), false))
  }
}
