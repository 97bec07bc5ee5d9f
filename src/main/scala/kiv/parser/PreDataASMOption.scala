/*
 * Sealed base for parsed annotation types: keeps the keyword token and converts to an
 * AnnotationType.
 */
package kiv.parser

import kiv.spec.AnnotationType
import kivbasic.printer.StringAndLocation

sealed abstract class PreAnnotationType(val keyword:StringAndLocation) {
  def toAnnotationType:AnnotationType
}
