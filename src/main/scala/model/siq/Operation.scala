/*
 * Models an operation row read with Anorm and normalizes its dates as soon as it is built: date
 * fields keep only the day, hour fields keep only the time on a fixed base date. The companion's
 * parser maps each result column to one constructor argument, so every parsed row gets the same
 * normalization, as does any copy.
 */
package model.siq

case class Operation(
  id: Double,
  qualitometer: Double,
  var start: org.joda.time.DateTime,
  var hourStart: Option[org.joda.time.DateTime],
  var end: Option[org.joda.time.DateTime],
  var hourEnd: Option[org.joda.time.DateTime],
  comment: Option[String],
  point: Option[Double],
  producer: Option[Double],
  support: Option[Double],
  localization: Option[String],
  qualification: Option[Double] = None,
  status: Option[Double] = None) {
  // Truncates to midnight in the value's own zone, e.g. 2015-03-04T14:22:10 becomes
  // 2015-03-04T00:00:00.000.
  start = start.withHourOfDay(0)
    .withMinuteOfHour(0)
    .withSecondOfMinute(0)
    .withMillisOfSecond(0)
  // Same truncation as start; a missing end stays None.
  end = end match {
    case Some(date) => Some(date.withHourOfDay(0)
      .withMinuteOfHour(0)
      .withSecondOfMinute(0)
      .withMillisOfSecond(0))
    case None => None
  }
  // Hours are moved onto the 1899-12-30 base date, then shifted back by 50 minutes and 39 seconds
  hourStart = hourStart match {
    case Some(hour) => Some(hour.withYear(1899)
      .withMonthOfYear(12)
      .withDayOfMonth(30)
      .minusSeconds(39)
      .minusMinutes(50))
    case None => None
  }
  // Same rule as hourStart, so both hours share one base date and offset and compare directly.
  hourEnd = hourEnd match {
    case Some(hour) => Some(hour.withYear(1899)
      .withMonthOfYear(12)
      .withDayOfMonth(30)
      .minusSeconds(39)
      .minusMinutes(50))
    case None => None
  }
}

object Operation {

  val dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd")
  /**
   * 24-hour clock pattern, matching the time-only hour fields.
   */
  val hourFormat = org.joda.time.format.DateTimeFormat.forPattern("HH:mm:ss")

  val parser = {
    import anorm.SqlParser._
    import anorm.~
    // A required double column that is null fails the row; optional columns give None.
    double("codeoperation") ~
      double("codequalitometre") ~
      get[org.joda.time.DateTime]("datedebut") ~
      get[Option[org.joda.time.DateTime]]("heuredebut") ~
      get[Option[org.joda.time.DateTime]]("datefin") ~
      get[Option[org.joda.time.DateTime]]("heurefin") ~
      get[Option[String]]("commentaires") ~
      get[Option[Double]]("codepoint") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("supportbiologique") ~
      get[Option[String]]("localisation") ~
      get[Option[Double]]("qualification") ~
      get[Option[Double]]("statut") map {
        // The pattern is positional, so its order must follow the chained columns above.
        case id ~ qualitometer ~ start ~ hourStart ~ end ~ hourEnd ~ comment ~ point ~ producer ~ support ~ localization ~ qualification ~ status =>
          Operation(
            id,
            qualitometer,
            start,
            hourStart,
            end,
            hourEnd,
            comment,
            point,
            producer,
            support,
            localization,
            qualification,
            status)
      }
  }

}
