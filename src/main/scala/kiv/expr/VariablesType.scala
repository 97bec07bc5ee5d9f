/*
 * Renders a type as a string. Type variables get a leading quote, and function types join their
 * arguments with × and an arrow. Tuples and type applications put their arguments in parentheses.
 */
package kiv.expr

trait VariablesType{self: Type =>
  def typestring : String = {
    self match {
      case TyOv(sym) => "'" + sym.name
      case TyAp(tyco, Nil) => tyco.sortsym.name
      case Funtype(argtys, targettype) => 
	val sargtys = (argtys.map(((_ :Type).typestring))).mkString(" \u00d7 ") //Multiplication symbol
	"(" + sargtys + " \u2192 " +targettype.typestring + ")"//Arrow
      case Tupletype(tys) =>
	tys.map(_ typestring).mkString("(", ", ", ")")
      case TyAp(tyco, tys) =>
	val stys = tys.map(_.typestring)
	tyco.sortsym.name + stys.mkString("(", ", ", ")")}}
}
