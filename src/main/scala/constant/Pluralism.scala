package constant

/**
 * Which value of each day a measure import keeps.
 */
object Pluralism {
  val BRUTE = "brute"
  val MAX = "max"
  val MIN = "min"
  val MOYENNE = "moyenne"
}
