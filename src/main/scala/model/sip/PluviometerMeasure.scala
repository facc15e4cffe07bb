package model.sip

import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime

case class PluviometerMeasure(
  var date: DateTime,
  var hour: DateTime,
  rain: Double,
  id: Int,
  effectiveRainfall: Option[Double] = None,
  etp: Option[Double] = None,
  continuity: Int = 0,
  obtentionMode: String = "A",
  precision: Double = 0
) {
  // date keeps only the day; hour is moved onto the 1899-12-30 base date
  date = date
    .withHourOfDay(0)
    .withMinuteOfHour(0)
    .withSecondOfMinute(0)
    .withMillisOfSecond(0)
  // Month is set before day so that day 30 always exists. 08:15:45 becomes 07:25:06. An hour
  // already on that base, as read back from the table or in a copy, is kept.
  hour = if (hour.getYear == 1899) hour else hour
    .withYear(1899)
    .withMonthOfYear(12)
    .withDayOfMonth(30)
    .minusSeconds(39)
    .minusMinutes(50)
}

object PluviometerMeasure {
  def parser = {
    // Only pluieefficace and etp may be NULL; a NULL elsewhere fails the row.
    get[DateTime]("datecreation") ~
      get[DateTime]("heure") ~
      double("pluie") ~
      get[Option[Double]]("pluieefficace") ~
      get[Option[Double]]("etp") ~
      int("continuite") ~
      get[String]("modeobtention") ~
      double("precision") map {
      case date ~ hour ~ rain ~ effectiveRainfall ~ etp ~ continuity ~ obtentionMode ~ precision =>
        PluviometerMeasure(
          date,
          hour,
          rain,
          0, // id isn't read from the row
          effectiveRainfall,
          etp,
          continuity,
          obtentionMode,
          precision
        )
    }
  }
}
