package kiv.instantiation

import kiv.expr.{Expr, TyOv, Type, Xov}

/** an instantiation: terms for variables and types for type variables */
case class Instlist(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type])

case class Substlist(suvarlist: List[Xov], sutermlist: List[Expr])
