/*
 * Failure is one shared exception used for backtracking: Basicfuns.fail throws it, and orl
 * evaluates its second argument only when the first throws Failure, letting other exceptions
 * through. Error classes that carry message lists join them with newlines in getMessage.
 */
package kivbasic.util

import kivbasic.printer.Location

object Failure extends RuntimeException("Failure") {
  override def fillInStackTrace(): Throwable = this
}

abstract class KIVError extends RuntimeException {
  def errorstringlist: List[String]
  override def getMessage: String = errorstringlist.mkString("\n")
}

case class Typeerror(errorstringlist: List[String], optloc: Option[Location] = None) extends KIVError {
  def this(s: String) = this(List(s))
}

object Typeerror {
  def apply(s: String): Typeerror = new Typeerror(List(s))
  def apply(s: String, optloc: Option[Location]): Typeerror = new Typeerror(List(s), optloc)
  def apply(l: List[String], loc: Location): Typeerror = new Typeerror(l, Some(loc))
}

case class Parsererror(errorstringlist: List[String], optloc: Option[Location] = None) extends KIVError

object Parsererror {
  def apply(s: String, optloc: Option[Location]): Parsererror =
    new Parsererror(List(optloc.map(l => "line " + (l.line + 1) + ", column " + (l.column + 1) + ": ").getOrElse("") + s), optloc)
}

object Basicfuns {
  def fail: Nothing = throw Failure

  def orl[A](a: => A, b: => A): A = try { a } catch { case Failure => b }
}
