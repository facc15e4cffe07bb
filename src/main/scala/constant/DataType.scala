package constant

/**
 * Kinds of piezometer values, as realMeasure corrects them.
 */
object DataType {
  val NGF = "ngf"
  val PROFONDEUR = "profondeur"
  val PROFONDEUR_POSITIVE = "profondeur_positive"
}
