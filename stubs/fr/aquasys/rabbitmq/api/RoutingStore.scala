// Stand-in for the maker's RabbitMQ client library (RoutingStore): routing keys.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val SSE_TOPIC = "sse"
}
