package kiv.proof

sealed abstract class Goaltype
case object Maingoaltype extends Goaltype

/** goalno: 1-based index in the goal list; origin: the rule step (and heuristic) that made the goal, "" for the proof's root. */
case class Goalinfo(goaltype: Goaltype, goalno: Int, origin: String) {
  def pp_goalinfo: String =
    "Goal " + goalno + (if (origin == "") ": the goal the proof started with" else ": a premise of rule " + origin)
}

object Goalinfo {
  val default_goalinfo: Goalinfo = Goalinfo(Maingoaltype, 0, "")
}

object GoalinfoFct {
  def get_goalno(goal: Int, infos: List[Goalinfo]): Int = infos.take(goal).count(_.goaltype == Maingoaltype)
}
