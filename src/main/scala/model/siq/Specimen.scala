/*
 * Turns an optional water-sample XML node into a Specimen, reading the date, time, reference,
 * comment and preservation method from child elements and the qualitometer from the caller's
 * Sample.
 */
package model.siq

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import scala.xml.Node

case class Specimen(id: Double,
                    sampleId: Double,
                    startDate: DateTime,
                    startHour: DateTime,
                    reference: String,
                    comment: Option[String],
                    preservationMethod: Option[String],
                    qualitometerId: Double)

object Specimen {

  val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")
  val hourFormat = DateTimeFormat.forPattern("HH:mm:ss")

  def parseAdes(xml: Option[Node], sample: Sample, sampleId: Double): Option[Specimen] = xml match {
    case Some(specimen) =>
      Some(Specimen(0, sampleId,
        dateFormat.parseDateTime(specimen \ "DateConstitutionEchantillonEau" text),
        hourFormat.parseDateTime(specimen \ "HeureConstitutionEchantillonEau" text),
        specimen \ "RefEchantillonEauPreleveur" text,
        (specimen \ "ComEchantillonEau").map(_.text).headOption,
        (specimen \ "MetConsAna" \ "CdMethode").map(_.text).headOption,
        sample.qualitometer
      ))
    case None => None
  }
}
