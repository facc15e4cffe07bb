package dao.sies

import javax.inject.Inject

import anorm._
import model.sies._
import org.joda.time.DateTime
import play.api.db.Database
import util.SortDateTime
import util.database.AbstractDao

import scala.language.postfixOps
import scala.util.Try

/**
  * Implémentation anorm du [[MaxDataDao]]
  *
  * @param database
  *               Injected
  */
class AnormMaxDataDao @Inject()(implicit database: Database)
  extends MaxDataDao with SortDateTime {

  override def insert(bss: String, data: Seq[Measure]): Unit = if (data.nonEmpty) {
    createTableIfNotPresent(bss)
    /*
      On récupère toutes les données de la base de donnée potentiellement concernée
      */
    database.withConnection { implicit c =>
      val lastData = getBetweenDate(bss, data.minBy(_.date).date, new DateTime())

      /*
      Ensuite on enlève des données à insérer  toutes les données qui sont déjà en base
       */
      val insertData = (data dropWhile (p => lastData.exists(d => d.datec.isEqual(p.date) && d.hourc.isEqual(p.hour)))).asInstanceOf[Seq[MaxData]]

      /*
      Le drop while fonctionne car les collections sont ordonnées.
       */

      //Maintenant on peut insérer les nouvelles données
      if (insertData.nonEmpty) BatchSql(
        AbstractDao.getStringInsert(
          s"pz_$bss",
          List("datecreation", "heure", "valeur", "continuite", "modeobtention", "precision", "validite", "qualification", "naturemesure")
        ),
        insertData.map { element => Seq(
          NamedParameter.string("datecreation" -> element.date.toDate),
          NamedParameter.string("heure" -> element.hour.toDate),
          NamedParameter.string("valeur" -> element.value),
          NamedParameter.string("continuite" -> element.continuity),
          NamedParameter.string("modeobtention" -> element.productionMode),
          NamedParameter.string("precision" -> element.precision),
          NamedParameter.string("validite" -> element.validity),
          NamedParameter.string("qualification" -> element.qualification),
          NamedParameter.string("naturemesure" -> element.nature)
        )
        }
      ).execute()
    }
  }

  override def delete(bssCode: String, measures: Seq[Measure]): Unit = {
    createTableIfNotPresent(bssCode)
    database.withConnection { implicit c =>
      val firstMeasure = measures minBy (_.date)
      SQL("delete from pz_" + bssCode + " where datecreation>{creation} or (datecreation={creation} and heure>={hour})").
        on('creation -> firstMeasure.date.toDate, 'hour -> firstMeasure.hour.toDate).execute()
    }
  }

  // MaxDataDao Implementation

  /**
    * @param bssCode
    *                Code bss concerné par les données
    * @param start
    *              Début inclusif de l'interval de recherche
    * @param end
    *            Fin inclusive de l'interval de recherche
    */
  override def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MaxData] = {
    database.withConnection { implicit c =>
      SQL("select * from pz_" + bssCode + " where datecreation>={start} and datecreation<={end}").
        on('start -> start.toDate, 'end -> end.toDate).
        as(MaxData.parser *)
    }
  }

  /**
    *
    * @param bssCode
    *                Station pour laquelle la valeur est recherchée
    */
  override def getLastMeasure(bssCode: String): Option[Measure] = {
    createTableIfNotPresent(bssCode)
    database.withConnection { implicit c =>
      SQL("select * from pz_" + bssCode + " where datecreation=(select max(datecreation) from pz_" + bssCode + ") order by heure desc limit 1").
        as(MaxData.parser.singleOpt)
    }
  }

  override protected def createTableIfNotPresent(bssCode: String): Unit = database.withConnection {
    implicit c =>
      Try(SQL("select * from pz_" + bssCode).execute()).toOption match {
        case Some(_) => //Table existe déjà
        case None => SQL("CREATE TABLE pz_" + bssCode + "(datecreation timestamp NOT NULL, heure timestamp NOT NULL," +
          "valeur double precision,continuite int, modeobtention varchar(1)," +
          "precision double precision,validite varchar(1), qualification varchar(1), " +
          "naturemesure varchar(1),PRIMARY KEY (datecreation, heure))").execute()
      }
  }

}
