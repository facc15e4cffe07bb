/*
 * Builds MaxData rows from an anorm query result by reading nine named columns in order. Each row
 * goes through the Measure constructor, which truncates the date, shifts the hour and maps
 * production mode codes.
 */
package model.sies

import org.joda.time.DateTime
import anorm.SqlParser._
import anorm.~

case class MaxData(
  datec: DateTime,
  hourc: DateTime,
  valuec: Double,
  continuityc: Int = 0,
  productionModec: String = "A",
  precisionc: Double = 0d,
  validityc: String = "3",
  qualificationc: String = "1",
  nature: Option[String] = Some("N")
  ) extends Measure(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc)

object MaxData {

  val parser = {

    // The naturemesure column may be null and then becomes None. The other eight are read as plain
    // values.
    get[DateTime]("datecreation") ~
      get[DateTime]("heure") ~
      double("valeur") ~
      int("continuite") ~
      get[String]("modeobtention") ~
      double("precision") ~
      get[String]("validite") ~
      get[String]("qualification") ~
      get[Option[String]]("naturemesure") map {
        case date ~ hour ~ value ~ continuity ~ productionMode ~ precision ~ validity ~ qualification ~ nature => MaxData(date, hour, value, continuity, productionMode, precision, validity, qualification, nature)
      }

  }
  
}
