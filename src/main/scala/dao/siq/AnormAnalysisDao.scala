/*
 * Stores batches of Analysis records in a per-code table named analyses_<code>, creating that
 * table on first use. insert validates the code, makes sure the table exists, reads the highest
 * numanalyse already stored, and gives each new row the next number in sequence. It then sends all
 * rows as one batch and returns the numbers it assigned, in input order. getNamedParameter maps an
 * Analysis onto the inserted columns, and tableName guards every code before it is spliced into
 * SQL text.
 */
package dao.siq

import java.util.Date
import javax.inject.Inject

import scala.collection.mutable
import scala.util.Try

import anorm.SqlParser._
import anorm._
import util.database.AbstractDao
import model.siq._
import play.api.db.Database

class AnormAnalysisDao @Inject()(database: Database) extends AnalysisDao {

  /**
   * An empty input returns at once without opening a connection, so no table is created for it.
   */
  override def insert(code: String, analysisSeq: Seq[Analysis]): Seq[Double] = if (analysisSeq.isEmpty) {
    Seq()
  } else {

    val table = tableName(code)
    createTableIfNotPresent(code)
    database.withConnection { implicit connection =>

      val listAnalysisId: mutable.ListBuffer[Double] = mutable.ListBuffer.empty[Double]

      // coalesce turns the max of an empty table into 0, so the first row gets 1. On an existing
      // table whose max is 41, three analyses receive 42, 43 and 44. The result is read through
      // the column label "coalesce".
      var idAnalysis = SQL(s"select coalesce(max(numanalyse),0) from $table").as(double("coalesce").single) + 1
      listAnalysisId += idAnalysis

      // The column list here and the names in getNamedParameter must stay in step; every column
      // left out, such as referenceproducteur or profdebut, is not bound by this insert.
      BatchSql(AbstractDao.getStringInsert(table,
        List(
          "numanalyse",
          "numprelevement",
          "codequalitometre",
          "dateanalyse",
          "heureanalyse",
          "codeproducteur",
          "codelabo",
          "accreditation",
          "resultat",
          "codeparametre",
          "codeunite",
          "coderemarque",
          "codelieu",
          "codedifficulte",
          "codequalification",
          "codemethode",
          "codefraction",
          "codemethodefraction",
          "codesupport",
          "statutmesure",
          "commentaireanalyse",
          "commentaireresultat",
          "numechantillon",
          "incertitudeanalytique",
          "codesolvant",
          "resultatref",
          "limitequantification",
          "limitedetection",
          "seuilsaturation"
        ))
        , getNamedParameter(analysisSeq.head, idAnalysis), analysisSeq.tail.map { analysis =>
        // The head was already bound with max+1 above, so each tail element increments first. The
        // ids in listAnalysisId therefore follow the order of analysisSeq.
        idAnalysis += 1
        listAnalysisId += idAnalysis
        getNamedParameter(analysis, idAnalysis)
      }: _*
      ).execute()

      listAnalysisId
    }
  }

  private def tableName(code: String): String = {
    // The code is pasted into the SQL text rather than bound as a parameter, so only letters,
    // digits, '_' and '$' are accepted. For example, "abc 1" or an empty code throws before any
    // SQL runs.
    if (code.isEmpty || !code.forall(c => c.isLetterOrDigit || c == '_' || c == '$')) {
      throw new IllegalArgumentException(s"Invalid table code: $code")
    }
    s"analyses_$code"
  }

  /**
   * The idAnalysis passed in becomes numanalyse; every other value comes straight from the
   * Analysis. Option fields that are None are bound as SQL null.
   */
  private def getNamedParameter(analysis: Analysis, idAnalysis: Double): Seq[NamedParameter] = {
    // Both values are converted with toDate() so they can be bound to the timestamp columns; the
    // hour is stored as a full timestamp too.
    val analysisDate: Option[Date] = analysis.analysisDate.map(_.toDate())
    val analysisHour: Option[Date] = analysis.analysisHour.map(_.toDate())
    Seq(
      "numanalyse" -> idAnalysis,
      "numprelevement" -> analysis.prelevementId,
      "codequalitometre" -> analysis.qualitometerId,
      "dateanalyse" -> analysisDate,
      "heureanalyse" -> analysisHour,
      "codeproducteur" -> analysis.producer,
      "codelabo" -> analysis.labo,
      "accreditation" -> analysis.accreditation,
      "resultat" -> analysis.result,
      "codeparametre" -> analysis.parameter,
      "codeunite" -> analysis.unit,
      "coderemarque" -> analysis.remark,
      "codelieu" -> analysis.location,
      "codedifficulte" -> analysis.trouble,
      "codequalification" -> analysis.qualification,
      "codemethode" -> analysis.method,
      "codefraction" -> analysis.fraction,
      "codemethodefraction" -> analysis.methodFraction,
      "codesupport" -> analysis.support,
      "statutmesure" -> analysis.status,
      "commentaireanalyse" -> analysis.analysisComment,
      "commentaireresultat" -> analysis.resultComment,
      "numechantillon" -> analysis.specimen,
      "incertitudeanalytique" -> analysis.uncertainty,
      "codesolvant" -> analysis.solvent,
      "resultatref" -> analysis.refResult,
      "limitequantification" -> analysis.quantitationLimit,
      "limitedetection" -> analysis.detectionLimit,
      "seuilsaturation" -> analysis.saturationThreshold
    )
  }

  override protected def createTableIfNotPresent(code: String): Unit = {
    val table = tableName(code)
    database.withConnection { implicit connection =>


      // Existence is probed by running a select on the table. Any exception from the probe,
      // whatever its cause, is taken to mean the table is missing and leads to the CREATE below.
      Try {
        SQL(s"select * from $table").execute()
      }.toOption match {
        case Some(_) => // table exists nothing to do
        case None =>
          // The schema has more columns than insert fills, and numanalyse is real, which matches
          // the Double ids produced by insert.
          SQL(
            s"""CREATE TABLE $table(""" +
              """  numanalyse real,""" +
              """  numprelevement real,""" +
              """codequalitometre real, """ +
              """ dateanalyse timestamp without time zone,""" +
              """  heureanalyse timestamp without time zone,""" +
              """  codeproducteur real,""" +
              """  referenceproducteur character varying(100),""" +
              """  codelabo real,""" +
              """  numlabo character varying(20),""" +
              """  referencelabo character varying(100),""" +
              """  accreditation character varying(1),""" +
              """  resultat real,""" +
              """  codeparametre character varying(5),""" +
              """  codeunite character varying(5),""" +
              """  coderemarque character varying(2),""" +
              """  codelieu character varying(1),""" +
              """  codedifficulte character varying(1),""" +
              """  codequalification character varying(1),""" +
              """  codemethode character varying(5),""" +
              """  codefraction character varying(5),""" +
              """  codemethodefraction character varying(5),""" +
              """  codesupport character varying(5),""" +
              """  statutmesure character varying(1),""" +
              """  commentaireanalyse text,""" +
              """  commentaireresultat text,""" +
              """  numechantillon integer,""" +
              """  incertitudeanalytique real,""" +
              """  codesolvant character varying(5),""" +
              """  methodeextraction character varying(5),""" +
              """  rendementextraction real,""" +
              """  volumefiltre real,""" +
              """  coderesponsable integer,""" +
              """  resultatref real,""" +
              """  limitequantification real,""" +
              """  limitedetection real,""" +
              """seuilsaturation real,""" +
              """  numoperation character varying(5),""" +
              """  numdossier character varying(5),""" +
              """  profdebut real,""" +
              """  proffin real)""").execute()

      }

    }
  }
}
