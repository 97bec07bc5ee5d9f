// Plain stand-in for the generated scanner and its token ids: the tokens of the plain syntax with source locations.
package kiv.parser

import kivbasic.printer.Location

object Terminals {
  val EOF: Short = 0
  val IDENT: Short = 1
  val NUMBER: Short = 2
  val STRING: Short = 3
  val TYVAR: Short = 4
  val SYM: Short = 5
}

/** Skips blanks and comments (`// ...`, `/* ... */`); a token's value is its text with ASCII twins normalized. */
class Lexer(in: java.io.Reader, parser: Parse) extends beaver.Scanner with WithSourceInfo {
  private val text: String = { val sb = new StringBuilder; val buf = new Array[Char](4096)
    var n = in.read(buf); while (n >= 0) { sb.appendAll(buf, 0, n); n = in.read(buf) }; sb.toString }
  private var pos = 0
  private var line = 0
  private var col = 0
  private var last: Terminal = null

  def location: Location = Location(last.getLine, last.getColumn, last.getPosition(), last.getLength)
  def yytext(): String = text.substring(last.getPosition(), last.getPosition() + last.getLength)
  def yylength(): Int = last.getLength

  private def ch(i: Int): Char = if (pos + i < text.length) text.charAt(pos + i) else '\u0000'
  private def advance(n: Int): Unit =
    for (_ <- 1 to n) { if (text.charAt(pos) == '\n') { line += 1; col = 0 } else col += 1; pos += 1 }
  private def skipblanks(): Unit = {
    var go = true
    while (go) {
      if (pos < text.length && ch(0).isWhitespace) advance(1)
      else if (ch(0) == '/' && ch(1) == '/') { while (pos < text.length && ch(0) != '\n') advance(1) }
      else if (ch(0) == '/' && ch(1) == '*') {
        advance(2); while (pos < text.length && !(ch(0) == '*' && ch(1) == '/')) advance(1)
        advance(math.min(2, text.length - pos))
      } else go = false
    }
  }
  private def identchar(c: Char) = c.isLetterOrDigit && c != 'λ' || c == '_' || c == '#'
  private val opchars = "+-*/=<>!&|@^~\\%$:"
  private val twins = Map("->" -> "→", "<->" -> "↔", "|-" -> "⊢", "!=" -> "≠", "<=" -> "≤", ">=" -> "≥",
    "<|" -> "⟨", "|>" -> "⟩", "and" -> "∧", "or" -> "∨", "not" -> "¬", "all" -> "∀", "ex" -> "∃", "lambda" -> "λ")

  def nextToken(): beaver.Symbol = {
    skipblanks()
    val (l, c, p) = (line, col, pos)
    val c0 = ch(0)
    def span(f: Char => Boolean, from: Int): Int = { var i = from; while (pos + i < text.length && f(ch(i))) i += 1; i }
    val (id, len, value): (Short, Int, String) =
      if (pos >= text.length) (Terminals.EOF, 0, "")
      else if (c0.isDigit) { val n = span(_.isDigit, 0); (Terminals.NUMBER, n, text.substring(pos, pos + n)) }
      else if (identchar(c0)) {
        val n = span(identchar, 0); val w = text.substring(pos, pos + n)
        twins.get(w).map(t => (Terminals.SYM, n, t)).getOrElse((Terminals.IDENT, n, w))
      } else if (c0 == '\'' && identchar(ch(1))) { val n = span(identchar, 1); (Terminals.TYVAR, n, text.substring(pos + 1, pos + n)) }
      else if (c0 == '"') {
        val n = span(_ != '"', 1)
        if (pos + n >= text.length) throw kivbasic.util.Parsererror("unterminated string", Some(Location(l, c, p, n)))
        (Terminals.STRING, n + 1, text.substring(pos + 1, pos + n))
      } else if (opchars.contains(c0)) {
        val n = span(opchars.contains(_), 0); val w = text.substring(pos, pos + n)
        (Terminals.SYM, n, twins.getOrElse(w, w))
      } else (Terminals.SYM, 1, c0.toString)
    advance(len)
    last = new Terminal(id, l, c, p, len, value)
    last
  }
}
