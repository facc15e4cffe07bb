/*
 * Stores and reads pluviometer measures in a separate table named pluvio_<id> for each id, using
 * Play's Database and Anorm. Both public methods call createTableIfNotPresent first, so the table
 * is created on first use. insert turns each measure into named parameters and runs them as one
 * batch, while getLastMeasure returns the newest row.
 */
package dao.sip

import javax.inject.Inject

import anorm._
import model.sip.PluviometerMeasure
import play.api.db.Database
import util.database.AbstractDao

import scala.util.Try

class AnormPluviometerMeasureDao  @Inject()(database: Database) extends PluviometerMeasureDao {

  /**
   * Needs a non-empty Seq: head on an empty one throws after the table check. The first measure
   * seeds the batch, the rest are extra parameter sets, and execute returns one update count per
   * row.
   */
  override def insert(id: Int, pluviometerMeasures: Seq[PluviometerMeasure]) = {
    createTableIfNotPresent(id)
    database.withConnection { implicit c =>

      BatchSql(
        AbstractDao.getStringInsert(s"pluvio_$id", List("datecreation", "heure", "pluie", "pluieefficace", "etp", "continuite",
          "modeobtention", "precision")),
        getNamedParameter(pluviometerMeasures.head),
        pluviometerMeasures.tail.map(u => getNamedParameter(u)): _*
      ).execute()

    }
  }

  /**
   * The keys must match the column names passed to getStringInsert; date and hour are converted
   * with toDate.
   */
  private def getNamedParameter(pluviometerMeasure: PluviometerMeasure) = {
    Seq[NamedParameter](
      "datecreation" -> pluviometerMeasure.date.toDate,
      "heure" -> pluviometerMeasure.hour.toDate,
      "pluie" -> pluviometerMeasure.rain,
      "pluieefficace" -> pluviometerMeasure.effectiveRainfall,
      "etp" -> pluviometerMeasure.etp,
      "continuite" -> pluviometerMeasure.continuity,
      "modeobtention" -> pluviometerMeasure.obtentionMode,
      "precision" -> pluviometerMeasure.precision
    )
  }

  /**
   * Any exception from the probe select is treated as a missing table and leads to CREATE TABLE.
   */
  override protected def createTableIfNotPresent(id: Int) {
    database.withConnection { implicit c =>
      // the table exists if selecting from it succeeds
      Try(SQL(s"select * from pluvio_$id").execute()).toOption match {
        case Some(_) => ()
        // insert never writes valeur1–3 or validite; the primary key on (datecreation, heure)
        // rejects a repeated date-hour pair.
        case None => SQL(
          s"CREATE TABLE pluvio_$id" +
            "(datecreation timestamp without time zone NOT NULL," +
            "heure timestamp without time zone NOT NULL, pluie double precision, " +
            "pluieefficace double precision, etp double precision, valeur1 double precision, " +
            "valeur2 double precision, valeur3 double precision, continuite integer, " +
            "modeobtention character varying(1), precision double precision,  validite character varying(1),  " +
            "PRIMARY KEY (datecreation, heure))"
        ).execute()
      }

    }
  }

  /**
   * The table check runs first, so an unknown id yields None instead of an SQL error.
   */
  override def getLastMeasure(id: Int) = {
    createTableIfNotPresent(id)
    database.withConnection { implicit c =>
      // Returns None on an empty table, else the latest hour of the latest date.
      SQL(s"select * from pluvio_$id where datecreation=(select max(datecreation) from pluvio_$id) order by heure desc limit 1").as(PluviometerMeasure.parser.singleOpt)
    }
  }

}
