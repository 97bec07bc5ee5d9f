/*
 * Marks a parsed metavariable by carrying its name together with its source location.
 */
package kiv.parser

import kivbasic.printer.StringAndLocation

trait PreMetaVariable {
  val nameloc : StringAndLocation
}
