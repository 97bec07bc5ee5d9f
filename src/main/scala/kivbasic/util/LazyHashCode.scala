/*
 * Caches each object's hash code, structural for case classes and by identity otherwise, and keeps
 * the main thread in a volatile field.
 */
package kivbasic.util

import scala.util.hashing.MurmurHash3

trait LazyHashCode {
  override lazy val hashCode: Int = this match {
    case p: Product => MurmurHash3.productHash(p)
    case _ => System.identityHashCode(this)
  }
}

object KIVDynamicVariable {
  @volatile private var mainthread: Thread = null

  def setMainThread(): Unit = { mainthread = Thread.currentThread() }

  def mainThread: Thread = mainthread
}
