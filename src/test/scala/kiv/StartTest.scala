/*
 * Checks how a session starts and ends: the copied example project opens and end of input finishes
 * with status 0. exit stops before units runs, and an empty projects directory reports no project
 * and still exits with 0.
 */
package kiv

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._
import java.nio.file.Files

class StartTest {
  @Test def start_opens_the_last_cd_project_and_ends_at_end_of_input(): Unit = {
    val (out, status) = Console.session(Console.copy_projects(), "units")
    assertTrue(out.contains("Project list-modules opened"), out)
    assertTrue(out.contains("== Units of list-modules ==\n  elem\n  list\n  listasm\n  listmod\n  natle\n  natlist"), out)
    assertEquals(0, status)
  }

  @Test def exit_ends_the_session_and_a_missing_project_ends_the_loop(): Unit = {
    val (out, status) = Console.session(Console.copy_projects(), "exit", "units")
    assertFalse(out.contains("Units of"), out)
    assertEquals(0, status)
    val (out2, status2) = Console.session(Files.createTempDirectory("empty"), "units")
    assertTrue(out2.contains("No project in") && !out2.contains("Units of"), out2)
    assertEquals(0, status2)
  }
}
