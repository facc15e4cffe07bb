/*
 * Resolves a contributor to its id over RPC to the referential service. When the read reply is not
 * a contributor, it sends a create request instead. The caller blocks until an answer arrives.
 */
package dao

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import model.Contributor
import play.api.libs.json.{JsError, JsSuccess, Json}

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

object ContributorDao extends Producer {

    def getOrInsert(contributor: Contributor) : Option[Int] = {
        val promise = Promise[Option[Int]]()

        sendRPC(ReferencialRouting.CONTRIBUTOR_READ, Json.obj(
            "code" -> contributor.siret.orElse(contributor.sandre).get
        ).toString(), (_, _, _, message) => {
            Json.parse(new String(message, "UTF-8")).validate[Contributor] match {
                case success: JsSuccess[Contributor] =>
                    promise.success(Some(success.get.id))
                case _: JsError =>
                    sendRPC(ReferencialRouting.CONTRIBUTOR_CREATED, Json.toJson(contributor).toString(), (_, _, _, message) => {
                        Json.parse(new String(message, "UTF-8")).validate[Contributor] match {
                            case success: JsSuccess[Contributor] =>
                                promise.success(Some(success.get.id))
                            case _: JsError =>
                                // A create reply that does not parse as a contributor gives None
                                // rather than an error.
                                promise.success(None)
                        }
                    })
            }
        })

        // Waits up to 30 seconds; if the promise is not completed by then, Await throws a
        // TimeoutException.
        Await.result(promise.future, 30 seconds)
    }

}
