/*
 * Declares the program, label and keyword token lists a parsed source exposes.
 */
package kiv.parser

import kivbasic.printer.StringAndLocation

trait ExtractTokens {
    def progTokens: List[StringAndLocation]
    def labelTokens: List[PreLabelToken]
    def keywordTokens: List[StringAndLocation]
}
