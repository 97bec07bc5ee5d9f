/*
 * Checks substitution and renaming on sequents. subst_seq avoids capture by bound variables and
 * returns the same sequent for an identity substitution. Bad arguments are refused with a
 * Typeerror. replace_seq accepts only variables that are new to the sequent, while repl_adjust
 * renames the clashing ones out of the way.
 */
package kiv.expr

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kivbasic.util.Typeerror
import Lib._

class SubstReplSeqTest {
  @Test def subst_seq_avoids_capture_and_keeps_identity_substitutions(): Unit = {
    val s = sq("∀ y. le(f(x, y), x) ⊢ le(x, z)")
    // x becomes y, and the bound y is renamed to y0 so that the new y is not captured.
    assertEquals("∀ y0. le(f(y, y0), y) ⊢ le(y, z)", show(s.subst_seq(List(x), List(y), false, false)))
    assertSame(s, s.subst_seq(List(x), List(x), false, false))
  }

  @Test def subst_seq_checks_its_arguments(): Unit = {
    val s = sq("⊢ le(x, z)")
    def err(vl: List[Xov], tl: List[Expr], trp: Boolean, eqp: Boolean) =
      assertThrows(classOf[Typeerror], () => s.subst_seq(vl, tl, trp, eqp)).errorstringlist.head
    // Both flags true is expected to be refused as not implemented.
    assertTrue(err(List(x), List(y), true, true).contains("not implemented"))
    assertTrue(err(List(x, z), List(y), false, false).contains("of different length"))
    assertTrue(err(List(x, x), List(y, z), false, false).contains("duplicates in variables"))
    assertTrue(err(List(x), List(e("true")), false, false).contains("incorrect types"))
  }

  @Test def replace_seq_refuses_variables_that_are_not_new(): Unit = {
    val s = sq("le(x, y) ⊢ le(y, x)")
    assertEquals("le(z, y) ⊢ le(y, z)", show(s.replace_seq(List(x), List(z), false)))
    // y already occurs in the sequent, and X differs from x in being flexible, so both are
    // refused.
    assertTrue(assertThrows(classOf[Typeerror], () => s.replace_seq(List(x), List(y), false)).errorstringlist.head.contains("non-new variables y"))
    assertTrue(assertThrows(classOf[Typeerror], () => s.replace_seq(List(x), List(X), false)).errorstringlist.head.contains("static vs dynamic"))
    // With repl_adjust the y that is already there becomes y0 first: le(x, y) turns into le(y,
    // y0).
    assertEquals("le(y, y0) ⊢ le(y0, y)", show(s.repl_adjust(List(x), List(y), false)))
  }
}
