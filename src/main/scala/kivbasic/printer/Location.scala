/*
 * Plain data types for source positions and for located strings and symbols, a constant location
 * with all fields zero, and small printer holders.
 */
package kivbasic.printer

case class Location(line: Int, column: Int, position: Int, length: Int)

object ZeroLocation extends Location(0, 0, 0, 0)

case class StringAndLocation(str: String, loc: Location)

case class SymbolAndLocation(sym: Symbol, loc: Location)

trait SourceLocation {
  def locations: List[Location]
}

class Prepenv(val width: Int)

class Prepobj(val container: Any, val pos: Int, val text: String)
