/*
 * Inserts a specimen under its sample, numbering it one above the highest specimen number already
 * stored for that sample, and returns the new number.
 */
package dao.siq

import javax.inject.Inject

import anorm._
import model.siq.Specimen
import play.api.db.Database
import util.database.AbstractDao

class AnormSpecimenDao @Inject()(database: Database) extends SpecimenDao {

  override def insert(specimen: Specimen): Option[Double] = {
    database.withConnection { implicit c =>
      // Coalesce turns a sample with no specimens into 0, so its first specimen gets 1; if the
      // sample's specimens reach 3, the next gets 4.
      SQL("select coalesce(max(numechantillon),0) from prelevements_echantillons where numprelevement={sample}")
        .on('sample -> specimen.sampleId).apply().head match {
          // Needs the value to read as a Double; any other row shape yields None and inserts
          // nothing.
          case Row(pk: Double) =>
            val id = pk + 1
            SQL(AbstractDao.insert("prelevements_echantillons", List("numechantillon", "numprelevement", "datedebut", "heuredebut", "reference", "comment", "preservationMethod", "qualitometerId")))
              .on("numechantillon" -> id, "numprelevement" -> specimen.sampleId, "datedebut" -> specimen.startDate.toDate, "heuredebut" -> specimen.startHour.toDate, "reference" -> specimen.reference, "comment" -> specimen.comment, "preservationMethod" -> specimen.preservationMethod, "qualitometerId" -> specimen.qualitometerId).execute()
            Some(id)
          case _ => None
        }
    }
  }
}
