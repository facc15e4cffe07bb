/*
 * Shows a job that turns a message of dated values into raw measures, stores those later than the
 * last stored one under the message's bss code, and logs their count against the job execution.
 * main subscribes the job, sends it one message, then prints what the broker carried and the last
 * stored measure.
 */
package example

import javax.inject.Inject

import api.Model
import broker.Broker
import constant.{JobLog, Pluralism, RecoveryType}
import dao.sies.RawDataDao
import domain.ModelInput
import model.sies.RawData
import org.joda.time.DateTime
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json, Reads}
import util.{JobLogUtil, MeasureUtil}

/**
 * A job that stores the raw measures its message carries and logs how many it was given.
 */
class MeasureImportJob @Inject()(measureUtil: MeasureUtil) extends Model {

  override def getRoutingKey(): String = "example.measures.import"

  override def execute(routingKey: String, message: JsValue): Unit = {
    val bss = (message \ "bss").as[String]
    val measures = (message \ "measures").as[Seq[JsValue]].map { m =>
      // Dates are read from text in the yyyy-MM-dd HH:mm form; any other form makes as throw.
      val date = (m \ "date").as[DateTime](Reads.jodaDateReads("yyyy-MM-dd HH:mm"))
      RawData(date, date, (m \ "value").as[Double], 0, "A", 0, "3", "1")
    }
    measureUtil.insertMeasures(bss, Pluralism.BRUTE, RecoveryType.AJOUT_FIN, measures)
    // The job execution id is read again from the same message and goes into the log with the
    // count as text.
    JobLogUtil.log(message.as(ModelInput.defaultRead), JobLog.VOLUME, measures.size.toString, bss)
  }
}

/**
 * A caller's part: starts Play on the README's database, subscribes the job, sends it a message.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val app = new GuiceApplicationBuilder().build()
    try {
      val job = app.injector.instanceOf[MeasureImportJob]
      Broker.subscribe(job)
      // Publishing runs the subscribed handlers before sendTopic returns, so the lines below see
      // the stored measures.
      job.sendTopic(job.getRoutingKey(), Json.obj("jobExecutionId" -> 1, "bss" -> "example", "measures" -> Json.arr(
        Json.obj("date" -> "2024-03-01 08:00", "value" -> 12.3),
        Json.obj("date" -> "2024-03-01 14:00", "value" -> 12.1),
        Json.obj("date" -> "2024-03-02 08:00", "value" -> 11.8))).toString())
      Broker.messages.foreach { case (key, message) => println(s"$key: $message") }
      // get throws if nothing was stored for the code.
      val last = app.injector.instanceOf[RawDataDao].getLastMeasure("example").get
      println(s"last measure stored: ${last.date.toString("yyyy-MM-dd")} ${last.value}")
    } finally app.stop()
  }
}
