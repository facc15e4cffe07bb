/*
 * Publishes job log entries as JSON messages on the job.log.created topic, with a DateTime
 * overload that formats its value before reusing the string version.
 */
package util

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json._
import fr.aquasys.rabbitmq.api.Producer

object JobLogUtil extends Producer {

  private val dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")

  def log(jobExecutionId: Long, comment: String, value: String, station: String) {
    // The date field is the send time in epoch milliseconds, not the logged value.
    this.sendTopic("job.log.created", Json.obj(
      "comment" -> comment,
      "value" -> value,
      "station" -> station,
      "date" -> new DateTime().getMillis,
      "executionId" -> jobExecutionId).toString())
  }

  def log(jobExecutionId: Long, comment: String, value: DateTime, station: String) {
    this.log(jobExecutionId, comment, dateFormatter.print(value), station)
  }
}
