/*
 * The landmark height from startDate to endDate, open when absent, read from JSON.
 */
package domain.sies

import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class Landmark(startDate: DateTime, endDate: Option[DateTime], height: Double)

object Landmark {
  implicit val reads: Reads[Landmark] = Json.reads[Landmark]
}
