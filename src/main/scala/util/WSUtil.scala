/*
 * Fetches a URL and decodes its JSON body with an implicit Reads, running on Play's default
 * execution context.
 */
package util

import play.api.Play.current
import play.api.libs.ws.WS
import scala.concurrent.{ExecutionContext, Future}
import play.api.libs.json.{JsSuccess, Reads}
import play.api.http.Status._
import play.api.libs.concurrent.Execution.Implicits

object WSUtil {

  implicit val context: ExecutionContext = Implicits.defaultContext

  def simpleGet[T](url: String)
                  (implicit reads: Reads[T]): Future[Option[T]] =
    WS.url(url).get().map(response => {
      // Only 404 becomes None before parsing; any other status still parses the body, and a body
      // that is not JSON fails the Future.
      if (response.status == NOT_FOUND) {
        None
      } else {
        response.json.validate[T] match {
          case s: JsSuccess[T] => Some(s.get)
          case _ => None
        }
      }
    })

}
