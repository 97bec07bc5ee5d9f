package kiv.command

import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList.toLemmainfoList

/**
 * Provides the generation of a readable representation of proofscripts.
 *
 */
object ProofScript {
  import kiv.printer.Prettyprint.xpp

  /**
   * Print a proofscript in a readable way, which can later be parsed by KIVs parser.
   *
   * @param scr
   * @return A proofscript as string.
   */
  def print_proofscript_readable(scr:List[(String, kiv.rule.Rulearg)]) = {
    // Each step becomes "(mkpair \"   name\"\n   arg)", with three spaces before the rule name
    // inside the quotes. One step ("r", Emptyarg) gives "(list\n\n(mkpair \"   r\"\n
    // (mkemptyarg)))".
    val args = for(x <- scr) yield {
      val farg1 = x._1
      val farg2 = print_rulearg_readable(x._2)
      "(mkpair \"   "+farg1+"\"\n   "+farg2+")"
    }
    "(list\n\n"+args.mkString("\n")+")"
  }

  /**
   * Print a rulearg in a readable way, which can later be parsed by KIVs parser.
   * Single unnamed parameters of rules are only supported for certain rules, others will throw.
   *
   * @param arg is the rule arg to print
   * @return A representation of the argument as string.
   */
  def print_rulearg_readable(arg:kiv.rule.Rulearg): String = {
    arg match {
      case kiv.rule.Fmaposarg(thefmapos) =>
        val farg1 = print_fmapos_readable(thefmapos)
        "(Fmaposarg "+farg1+")"
      case kiv.rule.Termarg(theterm) =>
        "(mktermarg %\""+kiv.printer.Prettyprint.xpp(theterm)+"\")"
      case kiv.rule.Vararg(thevararg) =>
        "(mkvararg %\""+kiv.printer.Prettyprint.xpp(thevararg)+"\")"
      case kiv.rule.Vartermarg(xov, expr) =>
        "(mkvartermarg \""+kiv.printer.Prettyprint.xpp(xov)+"\" \""+kiv.printer.Prettyprint.xpp(expr)+"\")"
      case kiv.rule.Varlistarg(thevarlistarg) =>
        val farg = print_termlist_readable(thevarlistarg)
        "(mkvarlistarg "+farg+")"
      case kiv.rule.Rulearglist(therulearglist) =>
        val farg = (for(arg <- therulearglist) yield print_rulearg_readable(arg)).mkString("\n")
        "(mkrulearglist (list "+farg+"))"
      case kiv.rule.Termlistarg(thetermlistarg) =>
        val farg1 = print_termlist_readable(thetermlistarg)
        "(mktermlistarg "+farg1+")"
      case kiv.rule.Fmalistarg(thefmalistarg) =>
          val phis = (for(phi <- thefmalistarg) yield "\""+kiv.printer.Prettyprint.xpp(phi)+"\"").mkString(" ")
          "(mkfmalistarg "+phis+")"
      case kiv.rule.Fmaposlistarg(thefmaposlist) =>
        val fmaposses = (for(fma_pos <- thefmaposlist) yield print_fmapos_readable(fma_pos)).mkString(" ")
        "(Fmaposlistarg (list "+fmaposses+"))"
      case kiv.rule.Substlistarg(substlist) =>
        val farg1 = print_substlist_readable(substlist)
        "(mksubstlistarg "+farg1+")"
      case kiv.rule.Progarg(theprogarg) =>
        "(mkprogarg %\""+kiv.printer.Prettyprint.xpp(theprogarg)+"\")"
      case kiv.rule.Indhyparg(indtype, precond, postcond, indvar, indsubst, indpred) =>
        // Only whether the induction type is standard is written. Nothing else about the induction
        // type is carried into the script.
        val farg1 = indtype.standardinductiontypep match {
          case true => "(mkstandardinductiontype)"
          case false => "(mknonstandardinductiontype)"
        }
        val farg6 = print_substlist_readable(indsubst)
        s"""(mkindhyparg $farg1 %"${xpp(precond)}" $farg6 %"${xpp(postcond)}" ${xpp(indvar)} %"${xpp(indpred)}")"""
      case kiv.rule.Fmaarg(thefmaarg) =>
        "(mkfmaarg %\""+kiv.printer.Prettyprint.xpp(thefmaarg)+"\")"
      case kiv.rule.SeqSubstarg(theseq, theflssubst) =>
        val farg1 = print_fl_readable(theseq.ant)
        val farg2 = print_fl_readable(theseq.suc)
        val farg3 = print_substlist_readable(theflssubst)
        kiv.printer.Prettyprint.lformat("(mkseqsubstarg ~A ~A ~A)", farg1, farg2, farg3)
      case kiv.rule.Emptyarg =>
        "(mkemptyarg)"
      case kiv.rule.Intboolarg(intboolintarg, intboolboolarg) =>
        kiv.printer.Prettyprint.lformat("(mkintboolarg ~A ~A)", intboolintarg, intboolboolarg)
      case kiv.rule.Inserteqarg(inserteqfmapos, inserteqrotatep, inserteqdropp, inserteqpaths) =>
        val farg1 = print_fmapos_readable(inserteqfmapos)
        // A true rotate flag prints "l->r" and false prints "r->l". A true drop flag prints
        // "drop", otherwise "keep".
        val farg2 = inserteqrotatep match { case true => "l->r" case false => "r->l"}
        val farg3 = inserteqdropp match {case true => "drop" case false => "keep"}
        val farg4 = (for(ints <- inserteqpaths) yield {
          print_intlist_readable(ints)
        }).mkString(" ")
        "(mkinserteqarg "+farg1+" "+farg2+" "+farg3+" (list "+farg4+"))"
      case kiv.rule.Exrarg(exrpos, exrquant) =>
        val farg1 = print_fmapos_readable(exrpos)
        val farg2 = print_quantinput_readable(exrquant)
        s"(mkexrarg $farg1 $farg2)"
      case kiv.rule.Casedarg(casedpos, casedints) =>
        val farg1 = print_fmapos_readable(casedpos)
        val farg2 = print_intlist_readable(casedints)
        "(mkcasedarg "+farg1+" "+farg2+")"
      case kiv.rule.Namearg(thenamearg) =>
        "(mknamearg \""+thenamearg+"\")"
      // Any argument class not matched above throws a Typeerror, so extracting a proof that uses
      // such an argument fails as a whole.
      case _ =>
        throw kivbasic.util.Typeerror("Printing rule argument of class "+arg.simpleClassName +" for proofscript not yet implemented")
    }
  }

  /**
   * Print a formula list in a readable way, which can later be parsed by KIVs parser.
   *
   * @param a_fl is a formula list
   * @return a representation of the formula list as string.
   */
  def print_fl_readable(a_fl:List[kiv.expr.Expr]) = {
    // Every formula gets a %-quoted string. An empty list gives "(mkfl1 (list ))".
    val farg = (for(phi <- a_fl) yield "%\""+kiv.printer.Prettyprint.xpp(phi)+"\"").mkString(" ")
    s"(mkfl1 (list $farg))"
  }

  /**
   * Print a quantarg in a readable way, which can later be parsed by KIVs parser.
   *
   * @param in is the quantarg to print
   * @return a representation of the quantarg as string.
   */
  def print_quantinput_readable(in:kiv.rule.Quantinput) = {
    // The program case is checked first. The extended term-list form also carries the abort,
    // discard and computed flags.
    in.quantprogp match {
      case true =>
        "(mkquantprog %\""+kiv.printer.Prettyprint.xpp(in.thequantprog)+"\")"
      case false =>
        in.quanttermlistp match{
          case true =>
            "(mkquanttermlist "+print_termlist_readable(in.thequanttermlist)+")"
          case false =>
            val farg1 = print_termlist_readable(in.thequanttermlist)
            val farg2 = kiv.printer.Prettyprint.xpp(in.abortp)
            val farg3 = kiv.printer.Prettyprint.xpp(in.discardp)
            val farg4 = kiv.printer.Prettyprint.xpp(in.computedp)
            "(mkextquanttermlist "+farg1+" "+farg2+" "+farg3+" "+farg4+")"
        }
    }
  }

  /**
   * Print a term list in a readable way, which can later be parsed by KIVs parser.
   *
   * @param li is a list of expressions
   * @return a representation of the term list as string.
   */
  def print_termlist_readable(li:List[kiv.expr.Expr]) =
    "%\"["+(for(x <- li) yield kiv.printer.Prettyprint.xpp(x)).mkString(", ")+"]\""

  def print_substlist_readable(su_list:kiv.instantiation.Substlist) = {
    val farg1 = print_termlist_readable(su_list.suvarlist)
    val farg2 = print_termlist_readable(su_list.sutermlist)
    "(mksubstlist "+farg1+" "+farg2+")"
  }

  /**
   * Print a list of integers as a list of integers. To be parse-able by KIVs parser.
   *
   * @param ints is a list of integers.
   * @return a string representing a list of integers that can be parsed by KIVs lisp-based parser.
   */
  def print_intlist_readable(ints:List[Int]) = "(list "+(for(int <- ints) yield int.toString).mkString(" ")+")"

  def print_fmapos_readable(fma_pos:kiv.rule.Fmapos) = {
    // The side is printed as (Leftloc) or (Rightloc), followed by the raw position number.
    val farg1 = fma_pos.theloc.leftlocp match {case true => "(Leftloc)" case false => "(Rightloc)"}
    val farg2 = fma_pos.thepos
    "(mkfmapos "+farg1+" "+farg2+")"
  }
}

/**
 * Provides running and storing of proofscripts within KIV.
 */
trait ProofScriptDevinfo {
  this: kiv.kivstate.Devinfo =>
  def devinput_execute_proofscript_arg(scriptheus : List[String], rulelist : List[(String,kiv.rule.Rulearg)]) : Devinfo = {
    val unitinfo = get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    // "proofscript" is appended after the given heuristics. The rule list is stored under that
    // same heuristic name in the next step.
    val heus = scriptheus :+ "proofscript"
    val sysinfo2 = sysinfo.set_heuristic_info("proofscript", kiv.heuristic.Proofscriptheuinfo(rulelist))
    val com = List(kiv.communication.SelectHeuristicsCommand(Some((None, heus))))
    val devinfo1 = set_current_devcommands(com)
    val newunitinfo = unitinfo.copy(unitinfosysinfo = sysinfo2)
    devinfo1.put_unitinfo(newunitinfo)
  }

  def devinput_execute_proofscript : Devinfo = {
    val unitinfo = get_unitinfo
    val csig = unitinfo.unitinfocursig
    val sysinfo = unitinfo.unitinfosysinfo
    // A proofscript can only be run against a current proof.
    if (!sysinfo.current_proofp) kiv.gui.BasicIO.print_error_fail("You don't have a current proof.")
    val rulelist = kiv.gui.file.load_proofscript_til_ok(sysinfo.proofname, sysinfo.sysdatas.moduledirectory, csig)
    // The heuristics already selected are kept, and the proofscript heuristic is added after them.
    val heus = sysinfo.select_heuristics_nogoal
    devinput_execute_proofscript_arg(heus, rulelist)
  }

  def devinput_print_proofscript_arg(lem_names : List[String]) : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val dir = sysinfo.sysdatas.moduledirectory
    // Each lemma is extracted, pretty-printed and saved separately into the module directory, with
    // a status line for each.
    for (x <- lem_names) {
      val tree = base.get_lemma_proof(x, None)._1
      kiv.gui.DialogFct.write_status("Extracting proofscript for "+x)
      val scr = tree.extract_proofscript
      val ppScr = kiv.command.ProofScript.print_proofscript_readable(scr)
      kiv.gui.file.save_proofscript_til_ok(scr, ppScr, x, dir)
    }
    sysinfo.restore_line
    // Saving scripts leaves the development state unchanged, so this same Devinfo is returned.
    this
  }

  def devinput_print_proofscript : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    // A lemma counts when its proof is stored or exists. "Invalid" below means not strongly valid.
    val all_proofs = base.thelemmas.filter(linfo => linfo.proofstoredp || linfo.proofexistsp)
    val inv_proofs = all_proofs.filterNot(x => x.strongvalidp)
    val invc_proofs = inv_proofs.filter(_.provedp)
    val proof_names = all_proofs.lemmanames
    val inv_names = inv_proofs.lemmanames
    val invc_names = invc_proofs.lemmanames

    if (all_proofs.isEmpty) kiv.gui.BasicIO.print_error_fail("You don't have any proofs.")

    val button1 = "### All proofs ###"
    val button2 = "### All invalid proofs ###"
    // The invalid-proofs button is offered only when at least one invalid proof exists.
    val extra = List(List(button1), if (inv_proofs.isEmpty) Nil else List(button2)).flatten

    val res = kiv.gui.OutputFunctions.print_multichoice_list("Extract proofscripts for which lemmas?", extra ::: proof_names)
    // The all-proofs button is checked first, so it wins if both buttons are ticked.
    val (names_list, pressed)
        = if(res._2.contains(button1)) (proof_names, true)
          else if (res._2.contains(button2)) (inv_names, true)
          else (res._2, false)

    // With a button pressed, the ticked entries, including the button labels, are passed to
    // detdifference against that button's name list. Without a button, the ticked names are used
    // as they are.
    val sel_names = if (pressed) kivbasic.util.Primitive.detdifference(names_list,res._2) else names_list
    devinput_print_proofscript_arg(sel_names)
  }
}
