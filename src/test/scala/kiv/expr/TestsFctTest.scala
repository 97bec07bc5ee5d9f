/*
 * Checks program queries over a declaration list. The tests collect the procedures reachable
 * through calls, decide whether a statement is flat, test for calls, ifs and whiles, find calls
 * among declarations, and split a PAp's variables into the assigned ones and the rest.
 */
package kiv.expr

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kiv.prog._
import kivbasic.util.Failure
import Lib._

class TestsFctTest {
  /**
   * p calls q and q calls p, so the two declarations are mutually recursive.
   */
  private val recursive = List(decl(p, "call q(x; ; y)"), decl(q, "if le(x, y) then { call p(x; ; y) } else { skip }"))

  @Test def rec_called_collects_called_procedures_and_stops_at_recursion(): Unit = {
    // From the call of q the search runs through q's body to p and back, and each procedure is
    // listed once.
    assertEquals(List(p, q), pr("x := g(x); call q(x; ; y)").rec_called(Nil, recursive, false))
    assertEquals(List(q), pr("call q(x; ; y)").rec_called(Nil, List(decl(q, "skip")), false))
    // An undeclared q is still listed as called.
    assertEquals(List(q), pr("call q(x; ; y)").rec_called(Nil, Nil, false))
    // With the last flag true a while loop makes rec_called throw Failure; with it false, as
    // below, calls inside the loop body are found.
    assertThrows(Failure.getClass, () => pr("while le(x, y) do { x := g(x) }").rec_called(Nil, Nil, true))
    assertEquals(List(p), pr("while le(x, y) do { call p(x; ; y) }").rec_called(Nil, List(decl(p, "skip")), false))
  }

  @Test def is_flat_stm_refuses_recursion_and_undeclared_calls(): Unit = {
    // A call of a recursive procedure is not flat, two calls of a non-recursive declared one are,
    // an undeclared call is not, and let and if without calls are flat.
    assertFalse(pr("call p(x; ; y)").is_flat_stm(Nil, recursive))
    assertTrue(pr("call p(x; ; y); call p(y; ; x)").is_flat_stm(Nil, List(decl(p, "x := g(x)"))))
    assertFalse(pr("call p(x; ; y)").is_flat_stm(Nil, Nil))
    assertTrue(pr("let z = g(x) in { if le(z, x) then { x := z } }").is_flat_stm(Nil, Nil))
  }

  @Test def kind_tests_of_programs_and_operations(): Unit = {
    val call = pr("call p(x; ; y)")
    assertTrue(call.acallp && !call.anyifp && !call.anywhilep)
    assertTrue(pr("if le(x, y) then { skip }").anyifp && pr("while le(x, y) do { skip }").anywhilep)
    // recursive.tail holds only q's declaration, so the call of p is not found there.
    assertTrue(call.call_is_in_pdl_h(recursive) && !call.call_is_in_pdl_h(recursive.tail))
    assertTrue(le.is_less_pred && !f.is_less_pred)
  }

  @Test def sequence_and_match_case_variables(): Unit = {
    val pap = PAp(g.toInstOp, List(pr("x := g(y)"), e("z")))
    // The first part holds the assigned x; the second contains y and z.
    assertEquals(Set(x), pap.cotr_prog_h._1.toSet)
    assertTrue(pap.cotr_prog_h._2.toList.containsSlice(List(y, z)))
    assertEquals(List(x), pap.trans_prog_h.toList)
    // The pattern's z comes before the program's x and y.
    assertEquals(List(z, x, y), MatchCase(e("g(z)"), pr("x := y")).allvrs(Nil))
  }
}
