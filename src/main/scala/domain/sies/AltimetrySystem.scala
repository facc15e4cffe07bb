/*
 * The altitude of a piezometer from startDate to endDate, open when absent, read from JSON.
 */
package domain.sies

import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class AltimetrySystem(startDate: DateTime, endDate: Option[DateTime], altitude: Double)

object AltimetrySystem {
  implicit val reads: Reads[AltimetrySystem] = Json.reads[AltimetrySystem]
}
