/*
 * Turns a list of (key, lists of strings) configuration entries into indented, readable text.
 */
package kiv.command

import kiv.printer.Prettyprint.pp

object unit {
  def print_configs(configs: List[(String, List[List[String]])]): String = {

    // An empty list gives a fixed message instead of an empty string.
    if (configs.isEmpty) "No configuration"
    else {
      "\n\n" +
        configs.map(
          x => {
            if (x._1 == "heuristics:") {
              // For heuristics, options and configs, only the first inner list is used, one
              // indented line per entry. For example, ("options:", List(List("a","b"))) gives "
              // options:\n\n     a\n     b\n".
              val farg2 = x._2.head.map(x => "     " + x + "\n").mkString
              "  heuristics:\n\n" + farg2
            } else if (x._1 == "options:") {
              val farg2 = x._2.head.map(x => "     " + x + "\n").mkString
              "  options:\n\n" + farg2
            } else if (x._1 == "configs:") {
              val farg2 = x._2.head.map(x => "     " + x + "\n").mkString
              "  configs:\n\n" + farg2
            } else if (x._1 == "simplifier:") {
              // Each simplifier inner list becomes one line, with every word followed by a space.
              val strs = x._2.map(z => z.map(x => x + " ").mkString)
              val farg2 = strs.map(x => "     " + x + "\n").mkString
              "  simplifier:\n\n" + farg2
            } else pp(x)
        }).map(x => pp(x) + "\n").mkString
    }

  }

}
