/*
 * Renders this module as HTML after setting up aliases for the used specs and printed links,
 * pretty-printing at line width 150 and then restoring the old width.
 */
package kiv.command

import kiv.latex.Htmllink
import kiv.module.AnyModule
import kiv.printer.Prettyprint.*
import kiv.spec.Spec

trait HtmlModule {
  this: AnyModule =>
  def html_module(used_specs: List[Spec], used_links: List[Htmllink]): String = {
    alias()
    alias_loop(used_specs, used_links.map(pp))
    val old = set_line_width(150)
    val res1 = htmlpp(this)
    set_line_width(old)
    res1
  }
}
