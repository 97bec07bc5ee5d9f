/*
 * Lets a Devinfo refresh its development graph and then display it by project name.
 */
package kiv.gui

import kiv.kivstate.Devinfo

trait ShowDavinciDevinfo { this: Devinfo =>
  def show_davinci_graph_with_status {
    val dvg = devinfodvg
    dvg.update_jgraph
    DialogFct.showDevgraph(dvg.projectname)
  }
}
