/*
 * Stores station measures in a separate table for each bss code, creating the table on first use.
 * Inserts skip measures already stored at the start of the input, deletes remove everything from
 * the earliest given measure onward, and reads return a date range or the latest row. rawTableName
 * checks the bss code before it is placed into the SQL text. insert, delete and getLastMeasure
 * create the table before they query it; getBetweenDate does not, so it expects the table to
 * exist.
 */
package dao.sies

import javax.inject.Inject

import anorm._
import model.sies.{Measure, RawData}
import org.joda.time.DateTime
import play.api.db.Database
import util.SortDateTime
import util.database.AbstractDao

import scala.util.Try

/** Implementation of [[RawDataDao]] using Anorm */
class AnormRawDataDao @Inject()(implicit database: Database) extends RawDataDao with SortDateTime {
  import AbstractDao._

  /**
    * Add measures to the raw data table.
    * Ignore overlapping data.
    *
    * @param bss Bss code
    * @param rawData Measures to add
    */
  override def insert(bss: String, rawData: Seq[Measure]): Unit = {
    if (rawData.nonEmpty) {
      createTableIfNotPresent(bss)

      database.withConnection({ implicit c =>
        // Loads the stored rows from the earliest incoming date up to now, so overlap with
        // existing data can be detected.
        val lastData = getBetweenDate(bss, rawData.minBy(_.date).date, new DateTime())

        val insertData =
          // dropWhile only removes a leading run of already stored measures. For stored A, new B,
          // stored C, both B and C are kept.
          rawData.dropWhile(p =>
            lastData.find(d => d.datec.isEqual(p.date) && d.hourc.isEqual(p.hour)).isDefined
          )

        // This check is needed because BatchSql below takes the first parameter set apart from the
        // rest, and head would throw on an empty sequence.
        if (insertData.nonEmpty) {
          BatchSql(
            getStringInsert(rawTableName(bss), List("datecreation", "heure", "valeur", "continuite", "modeobtention",
              "precision", "validite", "qualification")),
            getNamedParameter(insertData.head),
            insertData.tail.map(getNamedParameter):_*
          ).execute()
        }
      })
    }
  }

  private def rawTableName(bssCode: String): String = {
    // The code is interpolated into table names rather than bound, so only letters, digits, '_'
    // and '$' are allowed. For example, "A1_2" gives pz_A1_2_brute.
    require(bssCode.nonEmpty && bssCode.forall(c => c.isLetterOrDigit || c == '_' || c == '$'),
      s"Invalid bss code: $bssCode")
    s"pz_${bssCode}_brute"
  }

  private def getNamedParameter(rawData: Measure): Seq[NamedParameter] = {
    Seq(
      NamedParameter.string("datecreation" -> rawData.date.toDate),
      NamedParameter.string("heure" -> rawData.hour.toDate),
      NamedParameter.string("valeur" -> rawData.value),
      NamedParameter.string("continuite" -> rawData.continuity),
      NamedParameter.string("modeobtention" -> rawData.productionMode),
      NamedParameter.string("precision" -> rawData.precision),
      NamedParameter.string("validite" -> rawData.validity),
      NamedParameter.string("qualification" -> rawData.qualification)
    )
  }

  /**
    * Delete a list of measures.
    * The oldest measure and all measures younger will be deleted.
    *
    * @param bssCode Station bss code
    * @param measures Measures
    */
  override def delete(bssCode: String, measures: Seq[Measure]): Unit = {
    createTableIfNotPresent(bssCode)

    database.withConnection { implicit c =>
      // minBy throws on an empty measures sequence.
      val firstMeasure = measures.minBy(_.date)

      // Removes rows with a later date, plus rows on the same date whose hour is at or after the
      // earliest measure's hour.
      SQL(s"delete from ${rawTableName(bssCode)} where datecreation>{creation} or (datecreation={creation} and heure>={hour})")
        .on(
          'creation -> firstMeasure.date.toDate,
          'hour -> firstMeasure.hour.toDate
        )
        .execute()
    }
  }

  def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[RawData] = {
    database.withConnection({ implicit c =>
      SQL(s"select * from ${rawTableName(bssCode)} where datecreation>={start} and datecreation<={end}")
        .on(
          'start -> start.toDate,
          'end -> end.toDate
        )
        .as(RawData.parser.*)
    })
  }

  /**
    * Get the youngest measure
    *
    * @param bssCode Bss code station
    * @return Youngest measure if present.
    */
  override def getLastMeasure(bssCode: String): Option[Measure] = {
    createTableIfNotPresent(bssCode)

    database.withConnection({ implicit c =>
      val table = rawTableName(bssCode)
      // Takes the maximum date, then the highest hour on that date. singleOpt yields None when the
      // table is empty.
      SQL(s"select * from $table where datecreation=(select max(datecreation) from $table) order by heure desc limit 1").as(RawData.parser.singleOpt)
    })
  }

  /** Create the raw data table if not present.
    *
    * @param bssCode station bssCode
    */
  override protected def createTableIfNotPresent(bssCode: String): Unit = {
    val table = rawTableName(bssCode)
    database.withConnection { implicit c =>
      // Any failure of this probe select is treated as a missing table.
      Try {
        SQL(s"select * from $table").execute()
      }.toOption match {
        case Some(_) =>
        case None =>
          // The composite primary key allows only one row for each date and hour pair.
          SQL(s"CREATE TABLE $table (datecreation timestamp NOT NULL, heure timestamp NOT " +
            "NULL,valeur double precision,continuite int, modeobtention varchar(1),precision double precision," +
            "validite varchar(1), qualification varchar(1), PRIMARY KEY (datecreation, heure))")
            .execute()
      }
    }
  }
}
