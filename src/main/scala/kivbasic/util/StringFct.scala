/*
 * String helpers that filter a list by runtime class, trim trailing digits and turn symbol names
 * into ASCII identifiers.
 */
package kivbasic.util

import scala.reflect.ClassTag

object ScalaExtensions {
  extension [A](l: List[A]) def filterType[T: ClassTag]: List[T] = l.collect { case x: T => x }
}

object StringFct {
  /**
   * Only trailing digits go: "a1b22" becomes "a1b".
   */
  def trim_final_digits(s: String): String = s.reverse.dropWhile(_.isDigit).reverse

  def concat(l: List[String]): String = l.mkString

  def princ_num_to_string(n: Int): String = n.toString
}

object MoreStringFct {
  private val asciinames = Map('+' -> "plus", '-' -> "minus", '*' -> "times", '/' -> "div", '<' -> "less",
    '>' -> "greater", '=' -> "eq", '≤' -> "le", '≥' -> "ge", '∧' -> "and", '∨' -> "or", '¬' -> "not",
    '→' -> "to", '×' -> "x", '∈' -> "in", '∪' -> "union", '∩' -> "inter", '⊆' -> "subset", '#' -> "sharp",
    '.' -> "dot", ':' -> "colon", '\'' -> "prime", '@' -> "at", '?' -> "p", '!' -> "bang")

  def string_to_asciistring(s: String): String =
    // ASCII letters, digits and underscore stay, listed symbols become words and any other
    // character becomes u plus its hex code: "a+b" gives "aplusb" and é gives "ue9".
    s.map(c => if (c.isLetterOrDigit && c < 128 || c == '_') c.toString
               else asciinames.getOrElse(c, "u" + c.toInt.toHexString)).mkString

  def sym_name(sym: Symbol): String = string_to_asciistring(sym.name)
}
