/*
 * List utilities that treat lists as ordered sets or walk them pairwise. The plain variants
 * compare with ==, the _eq variants with reference identity. Lookups signal absence by throwing
 * Failure, and mapremove drops elements whose mapping throws Failure while other exceptions
 * propagate.
 */
package kivbasic.util

import scala.annotation.targetName
import kiv.expr.{Type, Xov}
import kiv.prog.Procdecl
import kiv.spec.Theorem
import Basicfuns.fail

object Primitive {
  /**
   * Returns the input list itself when f yields the very same object for every element, so
   * unchanged structures stay shared; otherwise returns the new list.
   */
  def smapcar[A <: AnyRef](f: A => A, l: List[A]): List[A] = {
    val res = l.map(f)
    if (res.lazyZip(l).forall(_ eq _)) l else res
  }

  /**
   * lazyZip stops at the shorter list, here and in Map3 and Forall2: lists of length 2 and 3 give
   * 2 results.
   */
  def Map2[A, B, C](f: (A, B) => C, l1: List[A], l2: List[B]): List[C] = l1.lazyZip(l2).map(f)
  @targetName("Map2_typevarmap")
  def Map2[C](f: (Type, (Xov, List[Xov])) => C, l1: List[Type], l2: List[(Xov, List[Xov])]): List[C] =
    l1.lazyZip(l2).map(f)

  def Map3[A, B, C, D](f: (A, B, C) => D, l1: List[A], l2: List[B], l3: List[C]): List[D] =
    l1.lazyZip(l2).lazyZip(l3).map(f)

  def Forall2[A, B](p: (A, B) => Boolean, l1: List[A], l2: List[B]): Boolean = l1.lazyZip(l2).forall(p)

  def mapremove[A, B](f: A => B, l: List[A]): List[B] =
    l.flatMap(x => try { List(f(x)) } catch { case Failure => Nil })

  def find[A](p: A => Boolean, l: List[A]): A = l.find(p).getOrElse(fail)
  def find(p: Procdecl => Boolean, l: List[Procdecl]): Procdecl = l.find(p).getOrElse(fail)
  def find(p: Theorem => Boolean, l: List[Theorem]): Theorem = l.find(p).getOrElse(fail)
  def find(p: Xov => Boolean, l: List[Xov]): Xov = l.find(p).getOrElse(fail)

  /**
   * Positions count from 1: posfail(b, List(a, b)) is 2, and a missing element throws Failure.
   */
  def posfail[A](x: A, l: List[A]): Int = { val i = l.indexOf(x); if (i < 0) fail else i + 1 }

  def indexOf_eq[A](l: List[A], x: A): Int = l.indexWhere(_.asInstanceOf[AnyRef] eq x.asInstanceOf[AnyRef])

  def contains_eq[A](l: List[A], x: A): Boolean = indexOf_eq(l, x) >= 0

  def remove[A](x: A, l: List[A]): List[A] = l.filterNot(_ == x)

  def has_duplicates[A](l: List[A]): Boolean = l.distinct.length != l.length

  def get_duplicates[A](l: List[A]): List[A] = l.distinct.filter(x => l.count(_ == x) > 1)

  /**
   * Keeps l1 as it is, duplicates included, and appends the items of l2 not yet present, in order:
   * detunion(List(a, b), List(b, c, c)) is List(a, b, c).
   */
  def detunion[A](l1: List[A], l2: List[A]): List[A] =
    l2.foldLeft(l1.reverse)((acc, x) => if (acc.contains(x)) acc else x :: acc).reverse

  def detunion_eq[A](l1: List[A], l2: List[A]): List[A] =
    l2.foldLeft(l1.reverse)((acc, x) => if (contains_eq(acc, x)) acc else x :: acc).reverse

  /**
   * Starts from an empty list and merges each f(x) in turn, so results appear in first-seen order
   * without repeats.
   */
  def detunionmap[A, B](f: A => List[B])(l: List[A]): List[B] = l.foldLeft(List[B]())((acc, x) => detunion(acc, f(x)))

  def detunionmap_eq[A, B](f: A => List[B], l: List[A]): List[B] = l.foldLeft(List[B]())((acc, x) => detunion_eq(acc, f(x)))
  @targetName("detunionmap_eq_type")
  def detunionmap_eq[B](f: Type => List[B], l: List[Type]): List[B] = l.foldLeft(List[B]())((acc, x) => detunion_eq(acc, f(x)))

  def detdifference[A](l1: List[A], l2: List[A]): List[A] = l1.filterNot(l2.contains)

  def detdifference_eq[A](l1: List[A], l2: List[A]): List[A] = l1.filterNot(contains_eq(l2, _))

  def detintersection_eq[A](l1: List[A], l2: List[A]): List[A] = l1.filter(contains_eq(l2, _))

  def subsetp_eq[A](l1: List[A], l2: List[A]): Boolean = l1.forall(contains_eq(l2, _))

  def set_equal_eq[A](l1: List[A], l2: List[A]): Boolean = subsetp_eq(l1, l2) && subsetp_eq(l2, l1)

  def disjoint_eq[A](l1: List[A], l2: List[A]): Boolean = !l1.exists(contains_eq(l2, _))
}

object ListFct {
  def Filter2[A, B](p: (A, B) => Boolean, l1: List[A], l2: List[B]): (List[A], List[B]) =
    l1.lazyZip(l2).filter(p).unzip

  def mapremove2[A, B, C](f: (A, B) => C, l1: List[A], l2: List[B]): List[C] =
    l1.lazyZip(l2).toList.flatMap(p => try { List(f(p._1, p._2)) } catch { case Failure => Nil })
}
