package constant

/**
 * How a measure import treats the measures already stored.
 */
object RecoveryType {
  val AJOUT_FIN = "ajout_fin"
  val REPLACE = "replace"
}
