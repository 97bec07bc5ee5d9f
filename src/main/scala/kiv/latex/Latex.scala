package kiv.latex

trait LatexSpecificationType

/** a link to another unit's HTML page */
case class Htmllink(specname: String, href: String)
