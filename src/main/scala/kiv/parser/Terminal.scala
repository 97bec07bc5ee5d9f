/*
 * Extends the Beaver Symbol with a start offset, kept only here, plus getters for line, column,
 * offset and length.
 */
package kiv.parser

import beaver.Symbol

class Terminal(id : Short, line : Int, column : Int, position : Int, length : Int, value : Any)
  extends Symbol(id, line, column, length, value) {
  def getLine : Int = line
  def getColumn : Int = column
  def getPosition() : Int = position
  def getLength : Int = length

}
