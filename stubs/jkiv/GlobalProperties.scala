// Plain stand-in for the graphical front end's global settings.
package jkiv

import java.io.{FileDescriptor, FileOutputStream, PrintStream}

object GlobalProperties {
  /** The console prints the plain syntax's symbols (⊢, ∀, ...) in UTF-8. */
  def initStatic(expert: Boolean): Unit = {
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"))
    System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"))
  }
}
