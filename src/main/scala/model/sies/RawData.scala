/*
 * Turns one Anorm row of the Sies measure table into a RawData value, which passes all eight
 * fields on to Measure unchanged.
 */
package model.sies

import anorm.SqlParser.{get, int, double}
import anorm.~
import org.joda.time.DateTime

/**
 * Data as they are stored in the Sies database
 */
case class RawData(
  datec: DateTime,
  hourc: DateTime,
  valuec: Double,
  continuityc: Int,
  productionModec: String,
  precisionc: Double,
  validityc: String,
  qualificationc: String
) extends Measure(datec, hourc, valuec, continuityc, productionModec, precisionc, validityc, qualificationc)

object RawData {
  /**
   * Each column is read as non-optional, so a null or missing column makes the row fail to parse
   * instead of getting a default.
   */
  val parser = (
    get[DateTime]("datecreation") ~
    get[DateTime]("heure") ~
    double("valeur") ~
    int("continuite") ~
    get[String]("modeobtention") ~
    double("precision") ~
    get[String]("validite") ~
    get[String]("qualification")
  ) map {
    // The nested ~ pattern unpacks the columns in the order the parser reads them.
    case date ~ hour ~ value ~ continuity ~ productionMode ~ precision ~ validity ~ qualification =>
      RawData(date, hour, value, continuity, productionMode, precision, validity, qualification)
  }
}
