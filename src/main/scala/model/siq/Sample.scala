/*
 * Builds a Sample either from an XML sample element (parserAdes) or from a database row (parser),
 * and the constructor then reduces startDate to its day and moves startHour onto a fixed base
 * date. parserAdes resolves the sample's producer through a caller-owned buffer of (contributor
 * id, code) pairs and calls ContributorDao only when the code is not buffered yet. Passing the
 * same buffer across calls lets repeated contributors skip the database.
 */
package model.siq

import scala.xml.Node
import scala.collection.mutable.ListBuffer
import scala.util.Try

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime

import dao.ContributorDao
import model.Contributor

/**
 * The constructor body reassigns startDate and startHour on every construction, including rows
 * built by parser.
 */
case class Sample(
  id: Double,
  qualitometer: Double,
  var startDate: DateTime,
  var startHour: DateTime,
  comment: Option[String] = None,
  producer: Option[Int] = None,
  producerRef: Option[String] = None,
  support: Option[String] = None,
  operation: Double,
  piezometerLevel: Option[String] = None,
  representativeness: Option[Int] = None,
  operator: Option[String] = None,
  startDepth: Option[Int] = None,
  endDepth: Option[Int] = None
) {
  // Keep only the date part of the start date
  startDate = startDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
  // Keep only the time part, placed on the 1899-12-30 base date and shifted by a fixed offset
  startHour = startHour
    .withYear(1899)
    .withMonthOfYear(12)
    .withDayOfMonth(30)
    .minusSeconds(39)
    .minusMinutes(50)
}

object Sample {
  val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
  /**
   * A time-only pattern such as "14:30:00" parses to that time on 1970-01-01, which the
   * constructor then moves onto the base date.
   */
  val hourFormat = DateTimeFormat.forPattern("HH:mm:ss")

  def parserAdes(
    xml: Node,
    qualitometer: Double,
    operation: Double,
    contributorBuffer: ListBuffer[(Double, String)]
  ): Sample = {
    // head throws if the element has no Intervenant child.
    val contributor = Contributor.parseAdes((xml \ "Intervenant").head)

    // The lookup key is the sandre code, falling back to siret; siret.get throws when both are
    // absent.
    val contributorId = contributorBuffer.find(c => c._2.equals(contributor.sandre.getOrElse(contributor.siret.get))) match {
      case Some(buffered) => buffered._1.toInt
      case None =>
        // The new id is stored in the buffer, so later samples with the same key reuse it without
        // another DAO call.
        val id = ContributorDao.getOrInsert(contributor).get
        contributorBuffer += ((id.toDouble, contributor.sandre.getOrElse(contributor.siret.get)))
        id
    }

    // The numeric fields become None when their text is missing or not an integer; for example "3"
    // gives Some(3).
    Sample(
      id = 0,
      qualitometer = qualitometer,
      startDate = dateFormat.parseDateTime((xml \ "DateDebPrelevement").text),
      startHour = hourFormat.parseDateTime((xml \ "HeureDebPrelevement").text),
      comment = Try((xml \ "ComPrelevement").text).toOption,
      producer = Some(contributorId),
      producerRef = Some((xml \ "RefPrelevementProducteur").text),
      support = Some((xml \ "Support" \ "CdSupport").text),
      operation = operation,
      piezometerLevel = Try((xml \ "NiveauPiezoAvantPrelevement").text).toOption,
      representativeness = Try((xml \ "RepresentativitePrelevement").text.toInt).toOption,
      operator = Try((xml \ "OperateurPrelevement").text).toOption,
      startDepth = Try((xml \ "SiteMesureQualitometre" \ "DebProfSiteMesureQualitometre").text.toInt).toOption,
      endDepth = Try((xml \ "SiteMesureQualitometre" \ "FinProfSiteMesureQualitometre").text.toInt).toOption
    )
  }

  val parser: RowParser[Sample] = {
     double("numprelevement") ~
     double("codequalitometre") ~
     get[DateTime]("datedebut") ~
     get[DateTime]("heuredebut") ~
     get[Option[String]]("commentaire") ~
     get[Option[Int]]("codeproducteurprincipal") ~
     get[Option[String]]("referenceproducteurprincipal") ~
     get[Option[String]]("codesupportprincipal") ~
     get[Double]("codeoperation") ~
     get[Option[String]]("niveaupiezoavantprelevement") ~
     get[Option[Int]]("representativite") ~
     get[Option[String]]("operateur") ~
     get[Option[Int]]("profdebut") ~
     get[Option[Int]]("proffin") map {
      // The pattern binds values in the order of the column chain above, so both lists must change
      // together.
      case id~qualitometer~startDate~startHour~comment~producer~producerRef~support~operation~piezometerLevel~representativeness~operator~startDepth~endDepth =>
        Sample(id, qualitometer, startDate, startHour, comment, producer, producerRef, support, operation, piezometerLevel, representativeness, operator, startDepth, endDepth)
    }
  }

}
