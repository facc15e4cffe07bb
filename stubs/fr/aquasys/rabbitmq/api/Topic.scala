// Stand-in for the maker's RabbitMQ client library (Topic): what a consumer of a topic gives the
// host, which broker.Broker.subscribe takes.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.JsValue

trait Topic {
  /** The routing key listened to, and the handler of each message sent on it. */
  def initTopic(): (String, (String, JsValue) => Unit)
}
