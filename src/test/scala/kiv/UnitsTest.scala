/*
 * Installs units of a fresh copy of the example project in a separate JVM and checks the reports:
 * lemma counts and listings for a plain spec, a state module and an instantiated spec, refusal of
 * a faulty module, the unit graph, and the HTML, configuration and token output.
 */
package kiv

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import java.nio.file.{Files, Paths}

class UnitsTest {
  /**
   * The lemma base file in the unit directory must name hd_two after installation, so session
   * keeps the root to read that file.
   */
  @Test def install_spec_computes_its_lemmas_and_saves_the_base(): Unit = {
    val root = Console.copy_projects()
    val (out, _) = Console.session(root, "unit list", "lemmas")
    assertTrue(out.contains("-- Unit list installed, 8 lemmas"), out)
    assertTrue(out.contains("hd_cons (axiom, axiom): ⊢ hd(cons(a, l)) = a"), out)
    assertTrue(out.contains("hd_two (theorem, unproved): ⊢ hd(cons(a, cons(b, l))) = a"), out)
    assertTrue(out.contains("last (axiom, axiom): ⊢ ⟨call last(l; ; a)⟩ a = a0 ↔ ⟨returnasg {"), out)
    assertTrue(Files.readString(Console.unit_dir(root, "list").resolve("lemmas")).contains("hd_two"))
  }

  @Test def install_state_module_generates_its_obligations_through_the_machine(): Unit = {
    val out = Console.run("unit listmod", "lemmas")
    assertTrue(out.contains("-- Unit listmod installed, 5 lemmas"), out)
    assertTrue(out.contains("cons (obligation, unproved): l0 = l, l2 = l3, le_nat(zero, count) ⊢ " +
      "⟨|call cons_i(a, l; ; r)|⟩ ⟨l1 := cons(a, l0)⟩ (l1 = r ∧ l2 = l3)"), out)
    assertTrue(out.contains("eq (obligation, unproved): "), out)
  }

  /**
   * The faulty specification is copied from test resources into a new unit directory before the
   * session starts; the check message must appear and no install message.
   */
  @Test def faulty_state_module_is_refused_with_the_check_message(): Unit = {
    val root = Console.copy_projects()
    val dir = Files.createDirectories(Console.unit_dir(root, "badmod"))
    Files.copy(Paths.get("src/test/resources/badmod/specification"), dir.resolve("specification"))
    val out = Console.session(root, "unit badmod", "lemmas")._1
    assertTrue(out.contains("Implementation procedure nil_i for cons should get 2 value parameters"), out)
    assertFalse(out.contains("installed"), out)
  }

  /**
   * The obligations carry the names of the parameter axioms Ex-elem and le_refl and are stated
   * over le_nat and succ(succ(zero)).
   */
  @Test def install_instantiated_spec_generates_instantiation_obligations(): Unit = {
    val out = Console.run("unit natlist", "lemmas")
    assertTrue(out.contains("Ex-elem (obligation, unproved): ⊢ ∃ m. le_nat(m, succ(succ(zero)))"), out)
    assertTrue(out.contains("le_refl (obligation, unproved): le_nat(m, succ(succ(zero))) ⊢ le_nat(m, m)"), out)
  }

  /**
   * Each graph line shows the status, the proved and total theorems, and the used units; listmod
   * was never opened, so it is not installed.
   */
  @Test def graph_shows_each_units_status_and_uses(): Unit = {
    val out = Console.run("unit list", "graph")
    assertTrue(out.contains("list: installed, 0/1 proved -> elem"), out)
    assertTrue(out.contains("listmod: not installed -> list, listasm"), out)
  }

  @Test def html_configs_and_tokens_of_the_module(): Unit = {
    val root = Console.copy_projects()
    val out = Console.session(root, "unit listmod", "html", "configs", "tokens")._1
    val html = Files.readString(Console.unit_dir(root, "listmod").resolve("doc/listmod.html"))
    assertTrue(html.contains("export <a href=\"../../list/specification\">list</a>") && html.contains("cons implemented by cons_i"), html)
    assertTrue(out.contains("  options:\n\n     expert"), out)
    assertTrue(out.contains("-- Tokens of listmod checked"), out)
    assertFalse(out.contains("Removing") || out.contains("empty token"), out)
  }
}
