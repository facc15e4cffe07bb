// Stand-in for the maker's RabbitMQ client library (LogUtil): prints errors and keeps them.
package fr.aquasys.rabbitmq.api

import scala.collection.mutable

object LogUtil {

  val errors = mutable.ListBuffer[String]()

  def error(message: String): Unit = {
    synchronized(errors += message)
    System.err.println("[error] " + message)
  }
}
