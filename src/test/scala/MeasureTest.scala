/*
 * Checks how MeasureUtil stores piezometer measures for each pluralism and recovery type, and how
 * it fetches and applies altimetry systems and landmarks. Measures are built for January 2020 with
 * at and raw, then read back through the DAOs or with plain SQL. Each test writes under its own
 * code, so its table starts empty. The table name is derived from the code, as the names given to
 * rows show.
 */
import anorm.SqlParser._
import anorm._
import broker.StationService
import constant.{DataType, Pluralism, RecoveryType}
import dao.sies.{MaxDataDao, MinAvgDataDao, RawDataDao}
import dao.sip.PluviometerMeasureDao
import domain.sies.{AltimetrySystem, Landmark}
import model.sies.{MaxData, MinAvgData, RawData}
import model.sip.PluviometerMeasure
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import util.MeasureUtil

class MeasureTest {

  private val util = TestApp.get[MeasureUtil]

  /**
   * A point in January 2020, in the default time zone, chosen by day and hour.
   */
  private def at(day: Int, hour: Int) = new DateTime(2020, 1, day, hour, 0)

  /**
   * The date and hour fields both take the same point; only the value varies between measures.
   */
  private def raw(day: Int, hour: Int, value: Double) = RawData(at(day, hour), at(day, hour), value, 0, "A", 0, "3", "1")

  /** Three measures a day: 1, 3, 2 (+ the day). */
  private def days(from: Int, to: Int) = for (d <- from to to; (h, v) <- Seq(6 -> 1d, 12 -> 3d, 18 -> 2d)) yield raw(d, h, v + d)

  /**
   * Reads the rows of a table ordered by date, then hour, as (date, value) pairs.
   */
  private def rows(table: String): List[(DateTime, Double)] = TestApp.database.withConnection { implicit c =>
    SQL(s"select datecreation, valeur from $table order by datecreation, heure").as((get[DateTime](1) ~ double(2)).map(flatten).*)
  }

  /**
   * Keeps only the day of the month, so per-day results compare as (day, value).
   */
  private def dayValues(table: String) = rows(table).map { case (d, v) => (d.getDayOfMonth, v) }

  @Test def bruteStoresEveryMeasure(): Unit = {
    util.insertMeasures("brute", Pluralism.BRUTE, "", days(1, 2))
    // Day 1 gives 2, 4, 3, and day 2 gives one more each. Brute keeps all six, ordered by hour
    // within each day.
    assertEquals(List(1 -> 2d, 1 -> 4d, 1 -> 3d, 2 -> 3d, 2 -> 5d, 2 -> 4d), dayValues("pz_brute_brute"))
    val last = TestApp.get[RawDataDao].getLastMeasure("brute").get
    // The last measure comes back dated midnight of its day, with the 18:00 value 4.
    assertEquals((at(2, 0), 4d), (last.date, last.value))
    assertEquals(3, TestApp.get[RawDataDao].getBetweenDate("brute", at(2, 0), at(3, 0)).size)
  }

  @Test def maxKeepsTheHighestOfEachDay(): Unit = {
    util.insertMeasures("max", Pluralism.MAX, "", days(1, 2).map(m => MaxData(m.datec, m.hourc, m.value)))
    // The highest of 2, 4, 3 is 4, and of 3, 5, 4 is 5, giving one row per day.
    assertEquals(List(1 -> 4d, 2 -> 5d), dayValues("pz_max"))
    assertEquals(Some(5d), TestApp.get[MaxDataDao].getLastMeasure("max").map(_.value))
    // A higher value later on the last day adds a second row to that day.
    util.insertMeasures("max", Pluralism.MAX, RecoveryType.AJOUT_FIN, Seq(MaxData(at(2, 18), at(2, 18), 6)))
    assertEquals(Some(6d), TestApp.get[MaxDataDao].getLastMeasure("max").map(_.value))
  }

  @Test def minKeepsTheLowestOfEachDay(): Unit = {
    util.insertMeasures("min", Pluralism.MIN, "", days(1, 2).map(m => MinAvgData(m.datec, m.hourc, m.value, "1")))
    // The lowest values are 2 on day 1 and 3 on day 2.
    assertEquals(List(1 -> 2d, 2 -> 3d), dayValues("pz_min_data"))
    // The day's average falls at noon, as its minimum does here: both are kept.
    val noon = Seq(raw(3, 12, 1), raw(3, 18, 2))
    util.insertMeasures("min", Pluralism.MIN, "", noon.map(m => MinAvgData(m.datec, m.hourc, m.value, "1")))
    util.insertMeasures("min", Pluralism.MOYENNE, "", noon)
    // Day 3 holds the minimum 1 and the average of 1 and 2, which is 1.5.
    assertEquals(List(1 -> 2d, 2 -> 3d, 3 -> 1d, 3 -> 1.5), dayValues("pz_min_data"))
  }

  @Test def moyenneStoresEachDaysRoundedAverageAtNoon(): Unit = {
    // Day 1 averages (2+4+3)/3 = 3, and day 2 with the extra 0 averages (3+5+4+0)/4 = 3. The
    // second call adds only day 3, (4+6+5)/3 = 5.
    util.insertMeasures("avg", Pluralism.MOYENNE, RecoveryType.AJOUT_FIN, days(1, 2) :+ raw(2, 20, 0))
    util.insertMeasures("avg", Pluralism.MOYENNE, RecoveryType.AJOUT_FIN, days(3, 3))
    assertEquals(List(1 -> 3d, 2 -> 3d, 3 -> 5d), dayValues("pz_avg_data"))
    val last = TestApp.get[MinAvgDataDao].getLastMeasure("avg").get
    assertEquals((at(3, 0), 5d), (last.date, last.value))
    // The values 1, 2, 2 average 5/3, which is stored rounded to 1.667, with data type "2".
    util.insertMeasures("avg3", Pluralism.MOYENNE, "", Seq(raw(1, 6, 1), raw(1, 7, 2), raw(1, 8, 2)))
    val stored = TestApp.get[MinAvgDataDao].getBetweenDate("avg3", at(1, 0), at(2, 0)).head
    assertEquals((1.667, "2", 12), (stored.value, stored.dataType, stored.hourc.plusMinutes(50).plusSeconds(39).getHourOfDay))
  }

  @Test def ajoutFinKeepsTheMeasuresFromTheLastStoredOneOn(): Unit = {
    util.insertMeasures("ajout", Pluralism.BRUTE, RecoveryType.AJOUT_FIN, days(2, 2))
    // Day 1 is older than the last stored measure (day 2, 18:00), day 3 at 06:00 is later; the
    // last stored one is not sent again, wherever it stands.
    util.insertMeasures("ajout", Pluralism.BRUTE, RecoveryType.AJOUT_FIN, Seq(raw(1, 10, 9), raw(2, 12, 9), raw(3, 6, 7), raw(2, 18, 4)))
    // Day 1 and day 2 at 12:00 are not after day 2 at 18:00, so only day 3 at 06:00, value 7, is
    // added.
    assertEquals(List(2 -> 3d, 2 -> 5d, 2 -> 4d, 3 -> 7d), dayValues("pz_ajout_brute"))
  }

  @Test def replaceDeletesFromTheEarliestGivenMeasureOn(): Unit = {
    val measures = days(1, 3).map(m => MaxData(m.datec, m.hourc, m.value))
    util.insertMeasures("replace", Pluralism.MAX, "", measures)
    // Again with nothing new: nothing is stored.
    util.insertMeasures("replace", Pluralism.MAX, RecoveryType.AJOUT_FIN, measures)
    // REPLACE removes the stored days from day 2 on, day 3 included, and stores 9 as day 2's
    // maximum.
    util.insertMeasures("replace", Pluralism.MAX, RecoveryType.REPLACE, Seq(MaxData(at(2, 10), at(2, 10), 9)))
    assertEquals(List(1 -> 4d, 2 -> 9d), dayValues("pz_replace"))
  }

  @Test def measuresAlreadyStoredAtTheHeadAreSkipped(): Unit = {
    // Days 1 to 4 stored, then days 1 to 9: the days come out of MIN's grouping in date order.
    val measures = days(1, 9).map(m => MinAvgData(m.datec, m.hourc, m.value, "1"))
    // take(12) holds days 1 to 4, at three measures each.
    util.insertMeasures("overlap", Pluralism.MIN, "", measures.take(12))
    util.insertMeasures("overlap", Pluralism.MIN, "", measures)
    // Each day is stored once, with its minimum 1 + day, although days 1 to 4 were sent twice.
    assertEquals((1 to 9).map(d => d -> (d + 1d)).toList, dayValues("pz_overlap_data"))
  }

  /**
   * Altitude 100 holds for the first five months and 101 after that. A single landmark of height
   * 0.5 applies from day 1 on.
   */
  private val systems = Seq(AltimetrySystem(at(1, 0), Some(at(1, 0).plusMonths(5)), 100), AltimetrySystem(at(1, 0).plusMonths(5), None, 101))
  private val landmarks = Seq(Landmark(at(1, 0), None, 0.5))

  @Test def altimetriesAndLandmarksAreAskedOverTheBroker(): Unit = {
    // Dates go as epoch milliseconds. The second system has no endDate, which is read as None.
    StationService.altimetrySystems("alti") = Json.arr(
      Json.obj("startDate" -> at(1, 0).getMillis, "endDate" -> at(1, 0).plusMonths(5).getMillis, "altitude" -> 100),
      Json.obj("startDate" -> at(1, 0).plusMonths(5).getMillis, "altitude" -> 101))
    StationService.landmarks("alti") = Json.arr(Json.obj("startDate" -> at(1, 0).getMillis, "height" -> 0.5))
    var received: Option[(Seq[AltimetrySystem], Seq[Landmark])] = None
    // Broker.rpc calls the callback before returning, so received is already set when the
    // assertion runs.
    util.getAltimetriesAndLandmarks("alti", r => received = r)
    assertEquals(Some((systems, landmarks)), received)
  }

  @Test def realMeasureCorrectsByNgfAndByTheDepthOfTheMeasuresPeriod(): Unit = {
    // With these inputs, NGF 150 on day 1 gives 48.5, depth 10 in month 7 stays 10, positive depth
    // 10 in month 2 gives 9, and a date before any system gives 0.
    assertEquals(48.5, util.realMeasure(at(1, 0), 150, DataType.NGF, systems, landmarks), 1e-9)
    assertEquals(10, util.realMeasure(at(1, 0).plusMonths(7), 10, DataType.PROFONDEUR, systems, landmarks), 1e-9)
    assertEquals(9, util.realMeasure(at(1, 0).plusMonths(2), 10, DataType.PROFONDEUR_POSITIVE, systems, landmarks), 1e-9)
    assertEquals(0, util.realMeasure(at(1, 0).minusYears(1), 10, DataType.PROFONDEUR, systems, landmarks), 1e-9)
  }

  @Test def pluviometerMeasuresAreStoredAndTheLastOneRead(): Unit = {
    val dao = TestApp.get[PluviometerMeasureDao]
    // getLastMeasure must return this measure unchanged, etp included.
    val lastOne = PluviometerMeasure(at(2, 18), at(2, 18), 3.5, 0, etp = Some(0.3))
    dao.insert(7, Seq(PluviometerMeasure(at(1, 8), at(1, 8), 1.5, 7), PluviometerMeasure(at(2, 8), at(2, 8), 2.5, 7), lastOne))
    assertEquals(List(1 -> 1.5, 2 -> 2.5, 2 -> 3.5), TestApp.database.withConnection { implicit c =>
      // The table is named after the station number passed to insert.
      SQL("select datecreation, pluie from pluvio_7 order by 1, heure").as((get[DateTime](1) ~ double(2)).map(flatten).*)
    }.map { case (d, v) => (d.getDayOfMonth, v) })
    assertEquals(Some(lastOne), dao.getLastMeasure(7))
  }
}
