// Stand-in for the RabbitMQ broker: an in-memory broker, in this process, for the Producer and
// Topic stand-ins. It keeps every topic message sent, in order, and answers an RPC through the
// responder registered for its routing key (none, no reply).
package broker

import fr.aquasys.rabbitmq.api.Topic
import play.api.libs.json.{JsValue, Json}

import scala.collection.mutable

object Broker {

  type Callback = (String, String, String, Array[Byte]) => Unit

  private val topics = mutable.ListBuffer[(String, (String, JsValue) => Unit)]()
  private val sent = mutable.ListBuffer[(String, String)]()
  private val responders = ReferentialService.responders ++ StationService.responders

  /** Does the host's part for a Topic: its handler gets each message sent on its routing key. */
  def subscribe(topic: Topic): Unit = synchronized(topics += topic.initTopic())

  /** The topic messages sent so far, as (routing key, message), in order. */
  def messages: Seq[(String, String)] = synchronized(sent.toList)

  def publish(routingKey: String, message: String): Unit = {
    val handlers = synchronized {
      sent += ((routingKey, message))
      topics.filter(_._1 == routingKey).map(_._2).toList
    }
    handlers.foreach(_(routingKey, Json.parse(message)))
  }

  def rpc(exchange: String, routingKey: String, queue: String, message: String, callback: Callback): Unit =
    responders.get(routingKey).foreach { responder =>
      callback(exchange, routingKey, queue, responder(message).getBytes("UTF-8"))
    }
}
