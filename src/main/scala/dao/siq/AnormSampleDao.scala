/*
 * Stores samples of qualitometers in qualitometres_prelevements and changes one field of a stored
 * sample. insert numbers the new sample one above the highest number stored for the same
 * qualitometer, then writes all its columns on the same connection and returns that number. update
 * finds a row by that number together with its qualitometer.
 */
package dao.siq

import javax.inject.Inject

import anorm._
import model.siq.Sample
import play.api.db.Database
import util.database.AbstractDao

/**
  * Anorm implementation of the sample DAO.
  */
class AnormSampleDao @Inject()(database: Database) extends SampleDao {

  override def insert(sample: Sample): Option[Double] = {
    database.withConnection { implicit c =>
      // Samples are numbered per qualitometer, from 1.
      SQL("select coalesce(max(numprelevement),0) from qualitometres_prelevements where codequalitometre={qualitometre}").on('qualitometre -> sample.qualitometer).apply().head match {
        // The coalesced maximum comes back as a Double. For example, stored samples 1 and 2 give
        // 2, so the new sample gets 3; with none stored, 0 gives 1.
        case Row(pk: Double) =>
          val id = pk + 1
          SQL(AbstractDao.insert("qualitometres_prelevements", List("numprelevement", "codequalitometre", "datedebut",
            "heuredebut", "commentaire", "codeproducteurprincipal", "referenceproducteurprincipal", "codesupportprincipal",
            "codeoperation", "niveaupiezoavantprelevement", "representativite", "operateur", "profdebut", "proffin"))
          ).on(
            "numprelevement" -> id,
            "codequalitometre" -> sample.qualitometer,
            "datedebut" -> sample.startDate.toDate,
            "heuredebut" -> sample.startHour.toDate,
            "commentaire" -> sample.comment,
            "codeproducteurprincipal" -> sample.producer,
            "referenceproducteurprincipal" -> sample.producerRef,
            "codesupportprincipal" -> sample.support,
            "codeoperation" -> sample.operation,
            "niveaupiezoavantprelevement" -> sample.piezometerLevel,
            "representativite" -> sample.representativeness,
            "operateur" -> sample.operator,
            "profdebut" -> sample.startDepth,
            "proffin" -> sample.endDepth
          ).execute()
          Some(id)
        // Any other row shape yields None, and nothing is inserted.
        case _ => None
      }
    }
  }

  override def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit = {
    database.withConnection { implicit c =>
      // A sample number repeats across qualitometers, so the qualitometer joins the where clause.
      // The value must be of a type AbstractDao.parameter accepts, or the call throws a
      // MatchError.
      SQL(AbstractDao.update("qualitometres_prelevements", List[String](field), "numprelevement") + " and codequalitometre={codequalitometre}")
        .on(AbstractDao.parameter(field, value), 'numprelevement -> sample, 'codequalitometre -> qualitometre).execute()
    }
  }
}
