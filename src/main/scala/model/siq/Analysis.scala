/*
 * Turns a sequence of analysis XML elements into Analysis records tied to one sample, writing some
 * related data as it goes. For each element it inserts the optional specimen through SpecimenDao
 * and resolves the producer and laboratory to contributor ids. Contributor ids are looked up first
 * in the caller's buffer and only then through ContributorDao, with each new id appended to the
 * buffer. Passing one buffer across a batch therefore means each contributor code reaches the
 * database once. Every other field is read from child elements or copied from the sample.
 */
package model.siq

import dao.ContributorDao
import dao.siq.SpecimenDao
import model.Contributor
import org.joda.time.format.DateTimeFormat

import scala.collection.mutable.ListBuffer
import scala.util.Try
import scala.xml.NodeSeq

/**
 * parseAdes always sets id to 0, and fills prelevementId and qualitometerId from its sample
 * arguments.
 */
case class Analysis(id: Double, prelevementId: Double, qualitometerId: Double, analysisDate: Option[org.joda.time.DateTime] = None, analysisHour: Option[org.joda.time.DateTime] = None, producer: Option[Double] = None, labo: Option[Double] = None, accreditation: Option[String] = None, result: Option[Double] = None, parameter: Option[String] = None, unit: Option[String] = None,
                    remark: Option[String] = None, location: Option[String] = None, trouble: Option[String] = None, qualification: Option[String] = None, method: Option[String] = None, fraction: Option[String] = None, methodFraction: Option[String] = None, support: Option[String] = None, status: Option[String] = None,
                    analysisComment: Option[String] = None, resultComment : Option[String] = None, specimen: Option[Double] = None, uncertainty: Option[Double] = None, solvent: Option[String] = None,
                    refResult: Option[Double] = None, quantitationLimit: Option[Double] = None, detectionLimit: Option[Double] = None, saturationThreshold: Option[Double] = None, filteredVolume: Option[Double] = None)

object Analysis {
  /**
   * Parses the DateAnalyse text; for example "2015-03-12" parses, while any other layout yields
   * None through Try.
   */
  val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
  val hourFormat = DateTimeFormat.forPattern("HH:mm:ss")

  /**
   * The buffer pairs a contributor id with its sandre code, or its siret when no sandre is set,
   * and is mutated in place.
   */
  def parseAdes(analysisXml: NodeSeq, sample: Sample, sampleId: Double, contributorBuffer: ListBuffer[(Double, String)])(implicit specimenDao: SpecimenDao): Seq[Analysis] = {
    for (analysis <- analysisXml) yield {
      // With no EchantAnalyse element nothing is inserted and specimen stays None; otherwise the
      // insert result becomes the specimen field.
      val specimenId = Specimen.parseAdes((analysis \ "EchantAnalyse").headOption, sample, sampleId) match {
        case Some(specimen) => specimenDao.insert(specimen)
        case None => None
      }

      // IntProdAna and IntLab must be present, because head fails on an empty selection and aborts
      // the whole parse.
      val producer = Contributor.parseAdes((analysis \ "IntProdAna").head)
      val labo = Contributor.parseAdes((analysis \ "IntLab").head)

      Analysis(
        id = 0,
        prelevementId = sampleId,
        qualitometerId = sample.qualitometer,
        analysisDate = Try(dateFormat.parseDateTime((analysis \ "DateAnalyse").text)).toOption,
        analysisHour = Try(hourFormat.parseDateTime((analysis \ "HeureAnalyse").text)).toOption,
        producer = {
          // Matching on the sandre-or-siret key means a contributor met earlier in the batch
          // reuses its id without a database call; siret.get fails when both codes are absent.
          contributorBuffer.find(c => {
            c._2 == producer.sandre.getOrElse(producer.siret.get)
          }) match {
            case Some(contributor) => Some(contributor._1)
            case None =>
              // The Int id is widened to Double both for the buffer entry and for the producer
              // field.
              val id: Int = ContributorDao.getOrInsert(producer).get
              contributorBuffer += Tuple2(id, producer.sandre.getOrElse(producer.siret.get))
              Some(id)
          }
        },
        labo = {
          contributorBuffer.find(c => {
            c._2 == labo.sandre.getOrElse(labo.siret.get)
          }) match {
            case Some(contributor) => Some(contributor._1)
            case None =>
              // Producer and laboratory share one buffer, so a laboratory that was already
              // resolved as a producer is found without inserting.
              val id: Int = ContributorDao.getOrInsert(labo).get
              contributorBuffer += Tuple2(id, labo.sandre.getOrElse(labo.siret.get))
              Some(id)
          }
        },
        accreditation = {
          (analysis \ "AccreAna").headOption match {
            // The headOption form keeps None for an absent element, whereas fields read directly
            // with Some(text) give Some of empty text when the element is missing.
            case Some(accreditation) => Some(accreditation.text)
            case _ => None
          }
        },
        result = Try((analysis \ "ResultatAnalyse").text.toDouble).toOption,
        parameter = Some((analysis \ "Parametre" \ "CdParametre").text),
        unit = Some((analysis \ "UniteMesure" \ "CdUniteReference").text),
        remark = Some((analysis \ "CdRemarque").text),
        location = Some((analysis \ "InSituAnalyse").text),
        trouble = {
          (analysis \ "DifficulteAnalyse").headOption match {
            case Some(difficulty) => Some(difficulty.text)
            case _ => None
          }
        },
        qualification = Some((analysis \ "ConformiteAcqAnalyse").text),
        fraction = Some((analysis \ "FractionAnalysee" \ "CdFractionAnalysee").text),
        method = Some((analysis \ "MethAna" \ "CdMethode").text),
        methodFraction = {
          (analysis \ "MethFrac" \ "CdMethode").headOption match {
            case Some(methodFraction) => Some(methodFraction.text)
            case _ => None
          }
        },
        support = sample.support,
        status = Some((analysis \ "StatutResAna").text),
        analysisComment = {
          (analysis \ "ComAnalyse").headOption match {
            case Some(analysisComment) => Some(analysisComment.text)
            case _ => None
          }
        },
        resultComment = {
          (analysis \ "ComResultatAnalyse").headOption match {
            case Some(resultComment) => Some(resultComment.text)
            case _ => None
          }
        },
        specimen = specimenId,
        uncertainty = Try((analysis \ "IncertAna").text.toDouble).toOption,
        solvent = {
          (analysis \ "Solvant" \ "CdParametre").headOption match {
            // The solvent is read from the nested CdParametre code, not from the Solvant element's
            // own text.
            case Some(solvent) => Some(solvent.text)
            case _ => None
          }
        },
        refResult = Try((analysis \ "ResultatRefAnalyse").text.toDouble).toOption,
        quantitationLimit = Try((analysis \ "Lq").text.toDouble).toOption,
        detectionLimit = Try((analysis \ "Ld").text.toDouble).toOption,
        saturationThreshold = Try((analysis \ "Ss").text.toDouble).toOption,
        filteredVolume = Try((analysis \ "Vf").text.toDouble).toOption
      )
    }
  }
}
