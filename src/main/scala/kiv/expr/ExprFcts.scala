/*
 * Helper objects over expressions and types: one-way type matching, type substitution on lists,
 * variable collection and fresh-variable creation, substitution in assignment lists, and
 * constructors for applications, modified functions and equations. FormulaPattern's objects both
 * build and recognise logical connectives. Fresh variables always come from
 * DefNewSig.new_xov_list, given explicit lists of variables to avoid. FreeVars is the one place
 * that works with mutable HashSet and ListBuffer.
 */
package kiv.expr

import kiv.prog._
import kiv.signature.{DefNewSig, GlobalSig}
import kivbasic.util.Typeerror
import kivbasic.util.Primitive._
import scala.collection.mutable.{HashSet, ListBuffer}

/** one-way type matching: this type (with type variables) against ty */
trait AcmatchType { self: Type =>
  /**
   * A type variable that is already bound must be bound to the very same type object; an unbound
   * one is added. For example, list(a) against list(int) with an empty map gives {a↦int}, while
   * pair(a,a) against pair(int,bool) fails at the second argument.
   */
  def mtch_type(ty: Type, tysubst: Map[TyOv, Type]): Option[Map[TyOv, Type]] = self match {
    case v: TyOv => tysubst.get(v) match {
      case Some(t) => if (t eq ty) Some(tysubst) else None
      case None => Some(tysubst + (v -> ty))
    }
    case TyAp(tyco, args) =>
      // Fails on a different constructor, compared by reference, or on a different arity.
      // Otherwise the arguments are matched left to right, threading the map, and the result stays
      // None after the first failure.
      if (!ty.tyapp || (ty.tyco ne tyco) || ty.typeargs.length != args.length) None
      else args.lazyZip(ty.typeargs).foldLeft(Option(tysubst))((o, p) => o.flatMap(s => p._1.mtch_type(p._2, s)))
  }
}
trait UnifyType

object TypeSubst {
  def tysubst_typelist(tys: List[Type], tysub: Map[TyOv, Type]): List[Type] = smapcar((t: Type) => t.tysubst(tysub), tys)
  def tysubst_xovlist(xs: List[Xov], tysub: Map[TyOv, Type]): List[Xov] = smapcar((x: Xov) => x.tysubst_xov(tysub), xs)
  def tymatch_list(pats: List[Type], tys: List[Type], tyvs: List[TyOv], tyts: List[Type]): Option[(List[TyOv], List[Type])] =
    // lazyZip pairs the two lists only up to the shorter one, and the type variable and type lists
    // are threaded through each tymatch.
    pats.lazyZip(tys).foldLeft(Option((tyvs, tyts)))((o, p) => o.flatMap(r => p._1.tymatch(p._2, r._1, r._2)))
}

object Vars {
  /**
   * The free variables of all expressions together, in first-occurrence order across the list.
   */
  def vars_exprlist(l: List[Expr]): List[Xov] = l.foldLeft(List[Xov]())((a, e) => e.vrs(a))
}

/** variables of a sequence of expressions and programs evaluated left to right */
object FreeVars {
  /** (variables assigned by the sequence, variables read before being assigned) */
  def cotr_sequential(l: List[PExpr]): (HashSet[Xov], ListBuffer[Xov]) = {
    val (asg, read) = (HashSet[Xov](), ListBuffer[Xov]())
    l.foreach(p => {
      // An element's variables are added to read before its own assignments join asg, and only if
      // no earlier element assigned them and they are not yet listed.
      p.vars.foreach(x => if (!asg.contains(x) && !read.contains(x)) read += x)
      asg ++= p.asgvrs(Nil)
    })
    (asg, read)
  }
  def trans_sequential(l: List[PExpr]): ListBuffer[Xov] = ListBuffer.from(l.foldLeft(List[Xov]())((a, p) => p.asgvrs(a)))
}

object Variables {
  /** a variable of type ty not in forbidden: a signature variable of that type if there is one,
    * else one named after the type */
  def get_new_var_for_type(ty: Type, flexp: Boolean, specvars: List[Xov], forbidden: List[Xov], b: Boolean): Xov = {
    // Prefers a signature variable of the identical type object and the same flexibility as the
    // base for the new name.
    val base = specvars.find(x => (x.typ eq ty) && x.flexp == flexp).getOrElse {
      // Otherwise the base is the lower-cased first letter of the type constructor for an ordinary
      // type, f for a function type, and x for anything else, upper-cased when the variable is
      // flexible; for example, a flexible variable of type nat starts from N.
      val name = if (ty.tyapp && !ty.funtypep && !ty.tupletypep) ty.tyco.tycosym.name.take(1).toLowerCase else if (ty.funtypep) "f" else "x"
      Xov(Symbol(if (flexp) name.toUpperCase else name), ty, flexp)
    }
    DefNewSig.new_xov_list(List(base), Nil, forbidden, b).head
  }
  def get_new_vars_for_types(tys: List[Type], flexps: List[Boolean], specvars: List[Xov], forbidden: List[Xov], b1: Boolean, b2: Boolean): List[Xov] =
    // Variables already produced are appended to forbidden, so each later one is chosen avoiding
    // the earlier ones.
    tys.lazyZip(flexps).foldLeft(List[Xov]())((acc, p) => acc :+ get_new_var_for_type(p._1, p._2, specvars, forbidden ::: acc, b1))
}

object SubstRepl {
  def remove_substs_for_vars[T](vl: List[Xov], tl: List[T], bound: List[Xov]): (List[Xov], List[T]) =
    // Drops the pairs whose variable is bound, keeping the two lists aligned.
    vl.lazyZip(tl).filter((x, _) => !contains_eq(bound, x)).unzip

  /** ((variables mapped to variables, their images), (variables mapped to access forms, the forms)) */
  def split_accessforms(vl: List[Xov], tl: List[Expr]): ((List[Xov], List[Expr]), (List[Xov], List[Expr])) = {
    // A pair goes to the first group when its term is a variable, and to the second otherwise.
    val (vv, va) = vl.lazyZip(tl).toList.partition(_._2.xovp)
    (vv.unzip, va.unzip)
  }

  /** substitutes in the terms; an assigned variable mapped to a variable or access form assigns
    * that instead, one mapped to another term assigns a new variable (returned, to be chosen) */
  def tlsubs_assignlist(al: List[Assign], vs: List[Xov], vl: List[Xov], tl: List[Expr], parasgvs: List[Xov],
                        done: List[Assign], newvs: List[Xov], selp: Boolean): (List[Assign], List[Xov]) = al match {
    // done and newvs are built in reverse and turned around at the end.
    case Nil => (done.reverse, newvs.reverse)
    case a :: rest =>
      // The right side of an Asg is substituted with tlsubs and that of a Casg with plain
      // substitution; other assignment kinds have no right side.
      val st = a match { case Asg(_, t) => Some(t.tlsubs(vs, vl, tl, selp)) case Casg(_, t) => Some(t.subst_expr(vl, tl, true, false)) case _ => None }
      val (x, newv) = a.vari.subst_xov(vl, tl) match {
        case y: Xov => (y, Nil)
        // When the assigned variable turns into an access form such as f(a) and the right side is
        // an expression, the assignment becomes one to the head variable f, with f modified at a;
        // recursion then continues straight away with that Asg.
        case t if t.unprimedplfmap && st.exists(_.exprp) =>
          val (f, ft) = t.shift_var_term(st.get.asInstanceOf[Expr])
          return tlsubs_assignlist(rest, vs, vl, tl, parasgvs, Asg(f, ft) :: done, newvs, selp)
        case _ =>
          // In every other case a fresh variable replaces a.vari, chosen by new_xov_list from the
          // parallel-assignment, substituted and term variables and the variables already created;
          // it is also reported in newvs.
          val y = DefNewSig.new_xov_list(List(a.vari), parasgvs ::: vl ::: Vars.vars_exprlist(tl), newvs, true).head
          (y, List(y))
      }
      val na = a match {
        case Asg(_, _) => Asg(x, st.get)
        case Casg(_, _) => Casg(x, st.get.asInstanceOf[Expr])
        case _ => Rasg(x)
      }
      // If the rebuilt assignment equals the old one, the old object is kept.
      tlsubs_assignlist(rest, vs, vl, tl, parasgvs, (if (na == a) a else na) :: done, newv ::: newvs, selp)
  }
}

object ExprConstrs {
  /**
   * A nullary operation is the bare InstOp; otherwise it is an application.
   */
  def mkopap(op: NumOp, args: List[Expr]): Expr = if (args.isEmpty) op.toInstOp else Ap(op.toInstOp, args)
  def OpAp(op: NumOp, args: List[Expr]): Expr = mkopap(op, args)
  def mkap(f: Expr, args: List[Expr]): Expr = if (args.isEmpty) f else Ap(f, args)
  def mkdia(p: PExpr, f: Expr, ex: List[ExceptionSpecification]): Expr = Diae(p, f, ex)
  def mksdia(p: PExpr, f: Expr, ex: List[ExceptionSpecification]): Expr = Sdiae(p, f, ex)
  def mklambda(vl: List[Xov], body: Expr): Expr = Lambda(vl, body)
  /** f modified at args to v */
  def mkmodfun(f: Expr, args: List[Expr], v: Expr): Expr = {
    // The modifier takes the function, its arguments and the new value, and returns the function's
    // type; it is built with Op.apply on each call, so it passes through the signature cache.
    val ty = Type.mkfuntype(f.typ :: args.map(_.typ) ::: List(v.typ), f.typ)
    Ap(InstOp(Op(GlobalSig.modfunsym, ty, 0, None), ty), f :: args ::: List(v))
  }
}

object Exprfuns {
  /**
   * The equation's type comes from a's type alone.
   */
  def mkeq(a: Expr, b: Expr): Expr = Ap(InstOp(GlobalSig.eq_rop, Type.mkfuntype(List(a.typ, a.typ), GlobalSig.bool_type)), List(a, b))
  def mk_raw_con_equation(l1: List[Xov], l2: List[Xov]): Expr = FormulaFct.mkrawconjunction(Map2((a: Xov, b: Xov) => mkeq(a, b), l1, l2))
}

object FormulaFct {
  def mkrawconjunction(l: List[Expr]): Expr = l match {
    // An empty list gives true and a single element is returned as it is; longer lists nest to the
    // right, for example [a, b, c] gives a ∧ (b ∧ c).
    case Nil => GlobalSig.true_op
    case _ => l.reduceRight(FormulaPattern.Con(_, _))
  }
}

/** connectives as applications of the built-in ops: constructors and extractors */
object FormulaPattern {
  /**
   * op is passed by name, so the GlobalSig operation is read on each use rather than when the
   * object is created; recognition compares operations by reference.
   */
  class Connective(op: => Op) {
    def apply(a: Expr, b: Expr): Expr = Ap(InstOp(op, op.typ), List(a, b))
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Ap(InstOp(o, _), List(a, b)) if o eq op => Some((a, b))
      case _ => None
    }
  }
  object Con extends Connective(GlobalSig.and_op)
  object Dis extends Connective(GlobalSig.or_op)
  object Imp extends Connective(GlobalSig.imp_op)
  object Equiv extends Connective(GlobalSig.equiv_op)
  object Eq {
    def apply(a: Expr, b: Expr): Expr = Exprfuns.mkeq(a, b)
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Ap(InstOp(o, _), List(a, b)) if o eq GlobalSig.eq_rop => Some((a, b))
      case _ => None
    }
  }
  object Neg {
    def apply(a: Expr): Expr = Ap(GlobalSig.not_op.toInstOp, List(a))
    def unapply(e: Expr): Option[Expr] = e match {
      case Ap(InstOp(o, _), List(a)) if o eq GlobalSig.not_op => Some(a)
      case _ => None
    }
  }
}

object OpXovConstrs {
  def mkcachedop(sym: Symbol, ty: Type, prio: Int, optdom: Option[Expr]): Op = Op(sym, ty, prio, optdom)
  def predef_vars: List[Xov] = GlobalSig.predef_vars
}
