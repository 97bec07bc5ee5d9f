/*
 * Shared fields for a parsed variable with an optional type.
 */
package kiv.parser

import kivbasic.printer.Location
import kivbasic.util.StringFct.trim_final_digits

trait PreAnyXov {
  val xovsym : Symbol
  val xovloc : Location
  val optpretype : Option[PreType]
  /**
   * Builds a fresh symbol from the name after trim_final_digits.
   */
  def prefixsym = Symbol(trim_final_digits(xovsym.name))
}
