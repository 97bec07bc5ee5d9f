package kiv.latex

trait LatexSpecificationType

/** a link from a module's HTML page to a unit it uses */
case class Htmllink(specname: String, href: String)
