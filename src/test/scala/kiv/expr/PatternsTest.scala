/*
 * Checks how statements, declarations and pattern substitution lists become patterns. Each
 * variable that is paired with a metavariable is replaced by it, whether it is on a left side or
 * inside a term. Declarations are also expected to substitute into their initial term only and to
 * return the very same object when nothing changes.
 */
package kiv.expr

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import kiv.mvmatch._
import kiv.prog._
import Lib._

class PatternsTest {
  /**
   * A nat term metavariable, paired with x in every mapping below.
   */
  private val mv = Termmv(Symbol("$t"), nat)

  @Test def assignments_and_declarations_become_patterns(): Unit = {
    // A mapped left side becomes the metavariable itself, while g(y) stays a plain expression
    // because y is not mapped.
    assertEquals(PatAsg(mv, e("g(y)")), Asg(x, e("g(y)")).mvtize_tlasg_h(List((x, mv))))
    assertEquals(PatRasg(mv), Rasg(x).mvtize_tlasg_h(List((x, mv))))
    // Here the left side y is unmapped and stays, and the x inside g(x) turns g's application into
    // a PatAp over the metavariable.
    assertEquals(PatCasg(y, PatAp(g.toInstOp, List(mv))), Casg(y, e("g(x)")).mvtize_tlasg_h(List((x, mv))))
    assertEquals(PatVardecl(y, PatAp(g.toInstOp, List(mv))), Vardecl(y, e("g(x)")).mvtize_tlvdecl_h(List((x, mv))))
    assertEquals(PatRvardecl(mv), Rvardecl(x).mvtize_tlvdecl_h(List((x, mv))))
  }

  @Test def substitution_lists_and_declaration_lists_take_metavariables(): Unit = {
    val sl = PatSubstlist(List(x), List(e("g(x)")))
    assertEquals(" [x] → [g(x)]", sl.fpatsubstlist)
    assertEquals(PatSubstlist(List(x), List(PatAp(g.toInstOp, List(mv)))), sl.mvtise_patspec(List(x), List(mv)))
    // The Vdlmv in the middle of PatVdl3 is kept as it is; only the declarations around it are
    // rewritten.
    val vdl = PatVdl3(List(PatVardecl(y, x)), Vdlmv(Symbol("$vdl")), List(PatRvardecl(x)))
    assertEquals(PatVdl3(List(PatVardecl(y, mv)), Vdlmv(Symbol("$vdl")), List(PatRvardecl(mv))), vdl.mvtise_patspec(List(x), List(mv)))
    assertEquals(PatVdl1(List(PatRvardecl(mv))), PatVdl1(List(PatRvardecl(x))).mvtise_patspec(List(x), List(mv)))
  }

  @Test def declarations_substitute_only_their_initial_term(): Unit = {
    val vd = Vardecl(y, e("g(x)"))
    // Renaming x reaches only the initial term, and renaming the declared y leaves the same
    // object; repl_vdeclvar below renames the declared variable instead.
    assertEquals(Vardecl(y, e("g(z)")), vd.repl_vdeclterm(List(x), List(z), false))
    assertSame(vd, vd.repl_vdeclterm(List(y), List(z), false))
    assertEquals(Vardecl(z, e("g(x)")), vd.repl_vdeclvar(List(y), List(z), false))
    assertEquals(Vardecl(y, e("g(f(z, z))")), vd.subst_trm(x, e("f(z, z)")))
    assertSame(vd, vd.subst_trm(z, x))
    val rv = Rvardecl(x)
    // An Rvardecl has no initial term, so substitution returns it unchanged.
    assertSame(rv, rv.tlsubs_vdeclterm(Nil, List(x), List(y), false))
    // The flexible X is replaced inside the term but stays as the declared variable.
    assertEquals(Vardecl(X, e("g(y)")), Vardecl(X, e("g(X)")).substflex_vdeclterm(List(X), List(y)))
  }
}
