package model.sies

import org.joda.time.DateTime

class Measure(
  datec: DateTime,
  hourc: DateTime,
  valuec: Double,
  continuityc: Int,
  productionModec: String,
  precisionc: Double,
  validityc: String,
  qualificationc: String) {
  /**
   * Keeps only the calendar day; the time of day comes from hour.
   */
  val date: DateTime = datec.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
  /**
   * Example: an hourc of 10:00:00 gives 1899-12-30 09:09:21, and an hourc before 00:50:39 rolls
   * back onto 1899-12-29. An hourc already on that base, as read back from a table, is kept.
   */
  val hour: DateTime = if (hourc.getYear == 1899) hourc else hourc.withYear(1899).withMonthOfYear(12).withDayOfMonth(30).minusSeconds(39).minusMinutes(50)
  val value: Double = valuec
  // numeric production mode codes are mapped to letter codes, others are kept
  val productionMode: String = productionModec match {
    case "0" => "0"
    case "1" => "A"
    case "2" => "M"
    case p: String => p
  }
  val continuity: Int = continuityc
  val precision: Double = precisionc
  val validity: String = validityc
  val qualification: String = qualificationc
}
