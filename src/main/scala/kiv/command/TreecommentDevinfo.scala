/*
 * Replaces the comment text of one node, found by treepath, in the current proof tree and marks
 * the proof as changed.
 */
package kiv.command

import kiv.gui.BasicIO
import kiv.kivstate.Devinfo

trait TreecommentDevinfo { this : Devinfo =>
  def devinput_tree_update_comment_arg(treeid:Int,treepath:List[Int],newcom:String) : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    // The edit is allowed only for the current proof, and only when treeid matches the tree
    // window; otherwise a warning is raised.
    if (!sysinfo.current_proofp() || treeid!=sysinfo.treewindow) {
      BasicIO.print_warning_fail("You can only modify comments for the current proof.")
    }
    val curtreeinfo = unit_info.unitinfotreeinfo
    val curtree = curtreeinfo.treeinfotree
    val new_curtree = curtree.update_comment_text(treepath,newcom)
    val new_curtreeinfo = curtreeinfo.copy(treeinfotree=new_curtree)
    // Clearing the unchanged flag records the comment edit as a change to the proof.
    val new_sysinfo = sysinfo.setProofunchangedp(false)
    val new_unitinfo = unit_info.copy(unitinfosysinfo = new_sysinfo,unitinfotreeinfo = new_curtreeinfo)
    put_unitinfo(new_unitinfo)
  }

}
