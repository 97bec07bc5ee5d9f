/*
 * Holds the relative path of the lexer specification file as one shared constant.
 */
package kiv.parser

object Specfile {
  val lexerspec           = "kiv/parser/Lexer.spec"
}
