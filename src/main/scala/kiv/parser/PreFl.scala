/*
 * Sealed base combining source location with pre-expression and token extraction.
 */
package kiv.parser

import kiv.util._
import kivbasic.printer._

sealed abstract class PreFl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens
