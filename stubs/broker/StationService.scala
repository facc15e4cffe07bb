// Stand-in for the station service behind the broker: answers the altimetry system and landmark
// RPCs of a piezometer with the JSON arrays that a caller holds here for it.
package broker

import play.api.libs.json.{JsArray, Json}

import scala.collection.concurrent.TrieMap

object StationService {

  val altimetrySystems = TrieMap[String, JsArray]()
  val landmarks = TrieMap[String, JsArray]()

  private def read(held: TrieMap[String, JsArray])(message: String): String =
    held.getOrElse((Json.parse(message) \ "code").as[String], Json.arr()).toString()

  val responders: Map[String, String => String] = Map(
    "station.piezometer.altimetrysystem.read" -> read(altimetrySystems),
    "station.piezometer.landmark.read" -> read(landmarks))
}
