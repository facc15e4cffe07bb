/*
 * Runs a job from a topic message. initTopic binds the implementer's routing key to
 * executeWrapper, which reads a job execution id through ModelInput.defaultRead, calls execute,
 * then announces completion on the job topic and the SSE topic. A message without a readable id is
 * logged and never executed.
 */
package api

import domain.ModelInput
import fr.aquasys.rabbitmq.api.RoutingStore.SSE_TOPIC
import fr.aquasys.rabbitmq.api.{LogUtil, Producer, Topic}
import play.api.libs.json.{JsError, JsSuccess, JsValue, Json}

trait Model extends Topic with Producer {
    override def initTopic() : (String, (String, JsValue) => Unit) = {
        (getRoutingKey(), executeWrapper)
    }

    def getRoutingKey() : String

    def executeWrapper(routingKey : String, message : JsValue) = {
        message.validate(ModelInput.defaultRead) match {
            case success : JsSuccess[Long] =>
                // Runs before both notifications, so if execute throws, no completion message is
                // sent.
                execute(routingKey, message)
                sendTopic("job.execution.complete", Json.obj(
                    "jobExecutionId" -> success.get
                ).toString())
                sendTopic(SSE_TOPIC, Json.obj(
                    "event" -> "job.complete",
                    "message" -> ("Le job " + success.get + " est terminé")
                ).toString())
            case e : JsError =>
                LogUtil.error("Error validate Json to get jobExecutionId :\n" + JsError.toJson(e).toString())
        }
    }

    def execute(routingKey : String, message : JsValue)
}
