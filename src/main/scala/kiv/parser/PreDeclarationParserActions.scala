/*
 * Converts parsed pre-declarations into declarations, keeping the name, the comment text and the
 * converted procedure declaration. Both cases also copy the source location and the procdecl's
 * preprog onto the result, and the match covers only these two declaration shapes. The self-type
 * means this trait only works mixed into Parse, which supplies preprocdeclToProcdecl.
 */
package kiv.parser

import kiv.prog._
import kivbasic.printer.StringAndLocation

trait PreDeclarationParserActions { this: Parse =>
  def preAnydeclarationToAnydeclaration(predeclaration : PreAnydeclaration) : Anydeclaration = {
    predeclaration match {
      case PreRegularDeclaration(StringAndLocation(declname, loc), procdecl, declcomment) => {
        val declaration = Declaration(declname, preprocdeclToProcdecl(procdecl), declcomment.str)
        // The location and preprog are not constructor arguments, so they are assigned on the new
        // object before it is returned.
        declaration.location = loc
        declaration.preprog = procdecl.preprog
        declaration
      }
      case PreExtDeclaration(StringAndLocation(declname, loc), procdecl, properties, declcomment) => {
        val extdeclaration = Extdeclaration(declname, preprocdeclToProcdecl(procdecl), properties, declcomment.str)
        extdeclaration.location = loc
        extdeclaration.preprog = procdecl.preprog
        extdeclaration
      }
    }
  }
}
