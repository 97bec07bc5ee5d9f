package kiv.signature

import kiv.expr._
import kivbasic.util.StringFct.trim_final_digits

/** Fresh variables. A variable is kept unless its name is taken by pats, forbs or an earlier
  * result; then it is renamed to prefix+number (x -> x0, x1, ...), keeping type and flexibility.
  * With sigp, names of other current-signature entries (ops, sorts, procs, variables of other
  * types) are avoided as well. */
object DefNewSig {
  def new_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov], sigp: Boolean): List[Xov] = {
    val taken = scala.collection.mutable.HashSet[Symbol]() ++ pats.map(_.xovsym) ++ forbs.map(_.xovsym)
    def free(x: Xov, sym: Symbol) = !taken.contains(sym) &&
      (!sigp || GlobalSig.current_sig_entries(sym).forall { case y: Xov => y.typ eq x.typ case _ => false })
    vars.map(x => {
      val res = if (free(x, x.xovsym)) x else {
        val prefix = trim_final_digits(x.xovsym.name)
        Iterator.from(0).map(i => Symbol(prefix + i)).find(free(x, _)).map(Xov(_, x.typ, x.flexp)).get
      }
      taken += res.xovsym
      res
    })
  }
  def newxov(name: String, typ: Type, flexp: Boolean, pats: List[Xov], forbs: List[Xov], sigp: Boolean): Xov =
    new_xov_list(List(Xov(Symbol(name), typ, flexp)), pats, forbs, sigp).head
  def new_static_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov]): List[Xov] =
    new_xov_list(vars.map(x => Xov(x.xovsym, x.typ, false)), pats, forbs ::: vars, true)
}
