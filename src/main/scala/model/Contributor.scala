/*
 * Converts a contributor between JSON and an XML node. It reads all four JSON fields but writes
 * without the id. From XML it takes either a SIRET or a SANDRE code.
 */
package model

import play.api.libs.json.Reads
import play.api.libs.json.JsPath
import play.api.libs.json.Writes
import play.api.libs.functional.syntax._

case class Contributor(id: Int, name: String, siret: Option[String], sandre: Option[String])

object Contributor {

  implicit val readContributor: Reads[Contributor] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "name").read[String] and
    (JsPath \ "siret").readNullable[String] and
    (JsPath \ "sandre").readNullable[String])(Contributor.apply _)

  /**
   * Only name, siret and sandre are written, so the id never appears in the output.
   */
  implicit val writeContributor: Writes[Contributor] = (
    (JsPath \ "name").write[String] and
    (JsPath \ "siret").writeNullable[String] and
    (JsPath \ "sandre").writeNullable[String])({ c: Contributor => (c.name, c.siret, c.sandre) })

  def parseAdes(xml: scala.xml.Node): Contributor = {
    val cdIntervenant = xml \ "CdIntervenant"
    // The schemeAgencyID attribute decides which Option gets the code text; any other value throws
    // a MatchError.
    val (siret, sandre) = (cdIntervenant \ "@schemeAgencyID").text match {
      case "SANDRE" => (None, Some(cdIntervenant.text))
      case "SIRET"  => (Some(cdIntervenant.text), None)
    }
    // XML carries no id, so 0 is used.
    Contributor(0, (xml \ "NomIntervenant").text, siret, sandre)
  }

}
