/*
 * Runs the interactive prover end to end. Each test starts a separate JVM through Console, types
 * commands for the list unit of a fresh copy of the example project and checks the combined
 * output. The cases cover rules on hd_two, errors that leave the goal unchanged, goal switching,
 * goal info, tree comments and subproofs.
 */
package kiv

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import java.nio.file.Files

class ProofTest {
  /**
   * Inserting hd_cons with l := cons(b, l) puts the goal's own equation into the antecedent, so
   * axiom closes the proof. session is called with its own root so the saved proofscripts file can
   * be checked afterwards.
   */
  @Test def begin_rules_and_save_prove_a_lemma(): Unit = {
    val root = Console.copy_projects()
    val out = Console.session(root, "unit list", "begin hd_two", "rule insert lemma hd_cons with l := cons(b, l)",
      "rule axiom", "save", "lemmas")._1
    assertTrue(out.contains("Goal 1 (1 open) of the proof of hd_two:\n⊢ hd(cons(a, cons(b, l))) = a"), out)
    assertTrue(out.contains("hd(cons(a, cons(b, l))) = a ⊢ hd(cons(a, cons(b, l))) = a"), out)
    assertTrue(out.contains("No open goals: the proof of hd_two is complete."), out)
    assertTrue(out.contains("hd_two (theorem, proved)"), out)
    assertTrue(Files.exists(Console.unit_dir(root, "list").resolve("proofscripts/hd_two")))
  }

  /**
   * The first rule axiom comes before begin, so there is no goal, and hd_cons with l := a fails
   * because a has type elem where l needs list. The final tree still has 1 node, so no failed
   * command added a step.
   */
  @Test def rule_errors_are_reported_and_keep_the_goal(): Unit = {
    val out = Console.run("unit list", "rule axiom", "begin hd_two", "rule frobnicate", "rule insert lemma nosuch",
      "rule insert lemma le_refl from nospec", "rule insert lemma hd_cons with zz := a",
      "rule insert lemma hd_cons with l := a", "rule axiom", "tree")
    assertTrue(out.contains("Error: No goal to apply a rule to"), out)
    assertTrue(out.contains("Error: Unknown rule frobnicate"), out)
    assertTrue(out.contains("Error: Unknown lemma nosuch\n"), out)
    assertTrue(out.contains("Error: Unknown lemma le_refl from specification nospec"), out)
    assertTrue(out.contains("Error: Variable zz does not occur in lemma hd_cons"), out)
    assertTrue(out.contains("Error: Type Type(elem) of the term for l does not fit to type Type(list) of the variable in lemma hd_cons"), out)
    assertTrue(out.contains("Error: Axiom is not applicable"), out)
    assertTrue(out.contains("== Proof of hd_two (1 nodes) =="), out)
  }

  @Test def lemma_from_a_used_specification_is_inserted(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "rule insert lemma le_refl with a := hd(l) from elem")
    assertTrue(out.contains("le(hd(l), hd(l)) ⊢ hd(cons(a, cons(b, l))) = a"), out)
  }

  @Test def rule_by_name_goes_through_the_heuristic_switch(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "rule insert lemma hd_cons with l := cons(b, l)", "apply axiom", "tree")
    assertTrue(out.contains("No open goals: the proof of hd_two is complete."), out)
    assertTrue(out.contains("[0] axiom"), out)
  }

  /**
   * After the cut there are two open goals, and charAt(5) reads the digit after "Goal " in each
   * header with 2 open. The displays run: cut 1, goal 2, next wraps to 1, next 2, previous 1, and
   * the goals dialog answered with 2 gives 2, hence 121212.
   */
  @Test def goals_are_switched_by_number_dialog_next_and_previous(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "rule cut formula sorted(nil)", "goal 2", "next", "next",
      "previous", "goals", "2", "goal 3", "goal 0")
    val shown = out.linesIterator.filter(_.endsWith("(2 open) of the proof of hd_two:")).map(_.charAt(5)).mkString
    assertEquals("121212", shown, out)
    assertTrue(out.contains("Goal 2 (2 open) of the proof of hd_two:\nsorted(nil) ⊢ hd(cons(a, cons(b, l))) = a"), out)
    assertTrue(out.contains("1) 1: Goal 1"), out)
    assertTrue(out.contains("Error: We don't have that many open goals!"), out)
  }

  @Test def goalinfo_and_open_goals_are_shown(): Unit = {
    val out = Console.run("unit list", "goalinfo", "begin hd_two", "rule cut formula sorted(nil)", "goalinfo", "opengoals")
    assertTrue(out.contains("Displaying current goal-info:\n\nGoal 1: a premise of rule cut formula"), out)
    assertTrue(out.contains("== Open goals ==\n1: Goal 1: a premise of rule cut formula  (current)\n2: Goal 2"), out)
  }

  /**
   * The dot names the root node, which holds the cut; path 0 is an open goal and path 7 does not
   * exist.
   */
  @Test def comment_is_set_on_a_tree_node(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "rule cut formula sorted(nil)", "comment . the cut",
      "comment 0 on a goal", "comment 7 nowhere", "tree")
    assertTrue(out.contains("Error: An open goal has no comment."), out)
    assertTrue(out.contains("Error: There is no proof step at tree path 7."), out)
    assertTrue(out.contains("== Proof of hd_two (3 nodes) ==\n[.] cut formula   -- the cut\n  [0] open goal"), out)
  }

  /**
   * Inside the subproof, unit list and begin hd_two are both refused, hence the count 2; after the
   * subproof finishes, the main proof is back with its single node.
   */
  @Test def subproof_runs_on_its_own_goal_and_returns(): Unit = {
    val out = Console.run("unit list", "begin hd_two", "subproof ⊢ sorted(nil)", "unit list", "begin hd_two",
      "rule insert lemma sorted_nil", "rule axiom", "tree")
    assertTrue(out.contains("Goal 1 (1 open) of the subproof:\n⊢ sorted(nil)"), out)
    assertEquals(2, "This command is not allowed in a subproof.".r.findAllIn(out).size, out)
    assertTrue(out.contains("-- Subproof finished"), out)
    assertTrue(out.contains("== Proof of hd_two (1 nodes) =="), out)
  }
}
