// Stand-in for the referential service behind the broker: keeps contributors in memory and
// answers the contributor read and create RPCs.
package broker

import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.{JsObject, Json}

import scala.collection.mutable

object ReferentialService {

  private val contributors = mutable.ListBuffer[JsObject]()

  /** {"code": …} gives the contributor whose siret or sandre is that code, else {}. */
  def read(message: String): String = synchronized {
    val code = (Json.parse(message) \ "code").asOpt[String]
    contributors.find(c => code.isDefined && ((c \ "siret").asOpt[String] == code || (c \ "sandre").asOpt[String] == code))
      .getOrElse(Json.obj()).toString()
  }

  /** Stores the contributor sent with the next free id and answers it with that id. */
  def create(message: String): String = synchronized {
    val contributor = Json.parse(message).as[JsObject] + ("id" -> Json.toJson(contributors.size + 1))
    contributors += contributor
    contributor.toString()
  }

  val responders: Map[String, String => String] = Map(
    ReferencialRouting.CONTRIBUTOR_READ -> read,
    ReferencialRouting.CONTRIBUTOR_CREATED -> create)
}
