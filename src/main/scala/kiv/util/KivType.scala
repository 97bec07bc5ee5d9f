/*
 * Supplies class names without the object suffix $, and a global expert flag.
 */
package kiv.util

trait KivType {
  def simpleClassName: String = getClass.getSimpleName.stripSuffix("$")
}

object GlobalOptions {
  var expert: Boolean = false
}
