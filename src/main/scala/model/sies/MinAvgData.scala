/*
 * Turns a database row into a measure record carrying a type tag, removal marker and nature beyond
 * the fields passed to Measure.
 */
package model.sies

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * Only dataType, removal and nature stay in this class; the other eight values go unchanged to
 * Measure.
 */
case class MinAvgData
(
  datec: DateTime,
  hourc: DateTime,
  valuec: Double,
  dataType: String,
  continuityc: Int = 0,
  productionModec: String = "A",
  precisionc: Double = 0.0,
  validityc: String = "1",
  qualificationc: String = "4",
  removal: Option[String] = None,
  nature: Option[String] = Some("N")
) extends Measure (
  datec,
  hourc,
  valuec,
  continuityc,
  productionModec,
  precisionc,
  validityc,
  qualificationc
)

object MinAvgData {
  /**
   * A NULL suppression or naturemesure parses as None, so parsed rows never get the Some("N")
   * default.
   */
  val parser: RowParser[MinAvgData] = {
    get[DateTime]("datecreation") ~
      get[DateTime]("heure") ~
      double("valeur") ~
      get[String]("type") ~
      int("continuite") ~
      get[String]("modeobtention") ~
      double("precision") ~
      get[String]("validite") ~
      get[String]("qualification") ~
      get[Option[String]]("suppression") ~
      get[Option[String]]("naturemesure") map {
      // The ~ pattern binds values by position, so its order must match the column chain above.
      case datec~hourc~valuec~dataType~continuityc~productionModec~precisionc~validityc~qualificationc~removal~nature =>
        MinAvgData(datec, hourc, valuec, dataType, continuityc, productionModec, precisionc, validityc, qualificationc, removal, nature)
    }
  }
}
