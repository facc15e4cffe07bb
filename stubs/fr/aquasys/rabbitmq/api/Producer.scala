// Stand-in for the maker's RabbitMQ client library (Producer): sends through the in-memory
// broker of stubs/broker.
package fr.aquasys.rabbitmq.api

import broker.Broker

trait Producer {

  def sendTopic(routingKey: String, message: String): Unit = Broker.publish(routingKey, message)

  def sendRPC(routingKey: String, message: String, callback: Broker.Callback): Unit =
    sendRPC("rpc-exchange", routingKey, "rpc", message, callback)

  /** The callback takes the exchange, routing key, queue and reply body. */
  def sendRPC(exchange: String, routingKey: String, queue: String, message: String, callback: Broker.Callback): Unit =
    Broker.rpc(exchange, routingKey, queue, message, callback)
}
