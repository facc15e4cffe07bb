package dao.sies

import javax.inject.Inject

import anorm._
import model.sies.{MinAvgData, Measure, RawData}
import org.joda.time.DateTime
import play.api.db.Database
import util.SortDateTime
import util.database.AbstractDao

import scala.util.Try

class AnormMinAvgDataDao @Inject()(implicit database: Database) extends MinAvgDataDao with SortDateTime{
  /**
    * Ajoute un lot de données minute et average en base
    * @param bss le code du bss considéré
    * @param data les données a ajouter
    */
  override def insert(bss: String, data: Seq[Measure]): Unit = {
    if(!data.isEmpty) {
      createTableIfNotPresent(bss)
      database.withConnection { implicit c =>
        val lastData = getBetweenDate(bss, data.minBy(_.date).date, new DateTime())
        //We only keep data which is not already into database
        val insertData = data.dropWhile(p => lastData.find(d => d.datec.isEqual(p.date) && d.hourc.isEqual(p.hour) && d.dataType == p.asInstanceOf[MinAvgData].dataType).isDefined).asInstanceOf[Seq[MinAvgData]]
        if (insertData.nonEmpty) {
          BatchSql(AbstractDao.getStringInsert("pz_" + bss + "_data",
            List("datecreation", "heure", "valeur", "continuite", "modeobtention", "precision", "validite", "qualification", "type", "suppression", "naturemesure")),
            getNamedParameter(insertData.head), insertData.tail.map(m => getNamedParameter(m)): _*).execute()
        }
      }
    }
  }

  private def getNamedParameter(minAvgData: MinAvgData): Seq[NamedParameter] = {
    Seq(
      NamedParameter.string("datecreation" -> minAvgData.date.toDate),
      NamedParameter.string("heure" -> minAvgData.hour.toDate),
      NamedParameter.string("valeur" -> minAvgData.value),
      NamedParameter.string("continuite" -> minAvgData.continuity),
      NamedParameter.string("modeobtention" -> minAvgData.productionMode),
      NamedParameter.string("precision" -> minAvgData.precision),
      NamedParameter.string("validite" -> minAvgData.validity),
      NamedParameter.string("qualification" -> minAvgData.qualification),
      NamedParameter.string("type" -> minAvgData.dataType),
      NamedParameter.string("suppression" -> minAvgData.removal),
      NamedParameter.string("naturemesure" -> minAvgData.nature)
    )
  }

  /**
    * Supprime les données a partir de la première données donnée
    *
    * @param bssCode       le code du point de mesure à valider
    * @param measures les données les plus anciennes pour chaque type de mesure
    */
  override def delete(bssCode: String, measures: Seq[Measure]): Unit = {
    createTableIfNotPresent(bssCode)
    database.withConnection{ implicit c =>
      val firstMeasure = measures.minBy(_.date)
      SQL("delete from pz_"+bssCode+"_data where type={dataType} and (datecreation>{creation} or (datecreation={creation} and heure>={hour}))")
        .on('creation -> firstMeasure.date.toDate, 'hour -> firstMeasure.hour.toDate, 'dataType -> firstMeasure.asInstanceOf[MinAvgData].dataType)
        .execute()
    }
  }

  /**
    *
    * @param bssCode le code du bss considéré
    * @param start la date de début
    * @param end   la date de fin
    * @return la liste des données minutes ayant une date de création comprise entre start et end
    */
  override def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MinAvgData] = {
    database.withConnection { implicit c =>
      SQL("select * from pz_" + bssCode + "_data where datecreation>={start} and datecreation<={end}")
        .on('start -> start.toDate, 'end -> end.toDate).as(MinAvgData.parser.*)
    }
  }

  /**
    * Renvoie les informations de la dernière données insérée
    * @param bssCode le code du point de mesure considéré
    */
  override def getLastMeasure(bssCode: String): Option[Measure] = {
    createTableIfNotPresent(bssCode)
    database.withConnection { implicit c =>
      SQL("select * from pz_"+bssCode+"_data where datecreation=(select max(datecreation) from pz_"+bssCode+"_data) order by heure desc limit 1").as(RawData.parser.singleOpt)
    }
  }

  override def createTableIfNotPresent(bssCode: String): Unit = {
    database.withConnection{ implicit c =>
      Try(SQL("select * from pz_"+bssCode+"_data").execute()).toOption match{
        case Some(_) =>
        case None =>
          SQL("CREATE TABLE pz_"+bssCode+"_data (datecreation timestamp NOT "+
            "NULL, heure timestamp NOT NULL,valeur double precision,continuite int, modeobtention varchar(1),precision double "+
            "precision,validite varchar(1), qualification varchar(1), "+
            "type varchar(2),suppression varchar(1), naturemesure varchar(1), PRIMARY KEY (datecreation, heure, type))").execute()
      }
    }
  }
}
