/*
 * Stores one purpose link between a sample and its qualitometer as a row of
 * prelevements_finalites, binding each of the three columns by name in the insert text AbstractDao
 * builds.
 */
package dao.siq

import javax.inject.Inject

import anorm._
import model.siq.FinalitySampling
import play.api.db.Database
import util.database.AbstractDao

class AnormFinalitySamplingDao @Inject()(database: Database) extends FinalitySamplingDao {

  override def insert(finalitySampling: FinalitySampling): Unit = {
    database.withConnection { implicit c =>
      SQL(AbstractDao.insert("prelevements_finalites", List("numprelevement", "codequalitometre", "codefinalite")))
        .on("numprelevement" -> finalitySampling.sample, "codequalitometre" -> finalitySampling.qualitometer,
          "codefinalite" -> finalitySampling.finality).execute()
    }
  }
}
