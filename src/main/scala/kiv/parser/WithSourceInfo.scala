/*
 * Requires implementers to supply a Location together with matched text and its length.
 */
package kiv.parser

import kivbasic.printer.Location

trait WithSourceInfo {
  def location : Location
  def yytext() : String
  def yylength() : Int
}
