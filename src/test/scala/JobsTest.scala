/*
 * Checks the job plumbing on the in-memory broker and the helpers jobs use. Each test subscribes a
 * Job or calls a helper, then reads what was published from Broker.messages, or the errors LogUtil
 * kept. Broker and LogUtil keep their records across tests, so the assertions look at the latest
 * messages or compare counts taken before the call.
 */
import java.net.InetSocketAddress

import api.Model
import broker.Broker
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import dao.ContributorDao
import fr.aquasys.rabbitmq.api.LogUtil
import model.Contributor
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import util.{JobLogUtil, WSUtil}

import scala.concurrent.Await
import scala.concurrent.duration._

class JobsTest {

  /**
   * A model that records each message it is given, so a test can tell whether execute ran and with
   * what.
   */
  class Job(key: String) extends Model {
    var executed = List[JsValue]()
    override def getRoutingKey(): String = key
    override def execute(routingKey: String, message: JsValue): Unit = executed :+= message
  }

  /**
   * Parses the messages published so far on one routing key, oldest first. Earlier tests' messages
   * stay in the list, hence last and takeRight.
   */
  private def sent(key: String) = Broker.messages.filter(_._1 == key).map(m => Json.parse(m._2))

  @Test def jobRunsThenReportsItsCompletion(): Unit = {
    val job = new Job("test.job.run")
    Broker.subscribe(job)
    job.sendTopic("test.job.run", """{"jobExecutionId": 42, "data": 1}""")
    assertEquals(List(Json.obj("jobExecutionId" -> 42, "data" -> 1)), job.executed)
    // After execute, the completion message carries only the execution id, and an sse event names
    // the finished job.
    assertEquals(Json.obj("jobExecutionId" -> 42), sent("job.execution.complete").last)
    assertEquals(Json.obj("event" -> "job.complete", "message" -> "Le job 42 est terminé"), sent("sse").last)
  }

  @Test def messageWithoutJobExecutionIdIsLoggedAndNotExecuted(): Unit = {
    val job = new Job("test.job.bad")
    Broker.subscribe(job)
    val errors = LogUtil.errors.size
    // A string id fails the read of jobExecutionId, so execute is skipped and one error naming the
    // field is logged.
    job.sendTopic("test.job.bad", """{"jobExecutionId": "none"}""")
    assertEquals(Nil, job.executed)
    assertEquals(errors + 1, LogUtil.errors.size)
    assertTrue(LogUtil.errors.last.contains("jobExecutionId"))
  }

  @Test def jobLogsCarryTextAndFormattedDateValues(): Unit = {
    JobLogUtil.log(7, "volume", "12", "st1")
    // A DateTime value comes back formatted as day/month/year hour:minute:second, while "12"
    // passes through as it is.
    JobLogUtil.log(7, "start_data", new DateTime(2020, 3, 4, 5, 6, 7), "st1")
    val logs = sent("job.log.created").takeRight(2)
    assertEquals(List("12", "04/03/2020 05:06:07"), logs.map(l => (l \ "value").as[String]))
    assertEquals(List(("volume", "st1", 7L)), logs.take(1).map(l => ((l \ "comment").as[String], (l \ "station").as[String], (l \ "executionId").as[Long])))
    assertTrue((logs.head \ "date").as[Long] > 0)
  }

  @Test def contributorsAreFoundBySiretOrSandreElseCreated(): Unit = {
    // The first lookups by a siret and by a sandre code create two contributors. Later lookups
    // with the same code return the stored id, whatever the name.
    val created = ContributorDao.getOrInsert(Contributor(0, "Lab", Some("22222222222222"), None)).get
    val other = ContributorDao.getOrInsert(Contributor(0, "Other", None, Some("S77"))).get
    assertNotEquals(created, other)
    assertEquals(Some(created), ContributorDao.getOrInsert(Contributor(0, "Lab again", Some("22222222222222"), None)))
    assertEquals(Some(other), ContributorDao.getOrInsert(Contributor(0, "Other again", None, Some("S77"))))
  }

  @Test def simpleGetReadsJsonElseNone(): Unit = {
    // Forces the application to start before WSUtil is used.
    TestApp.app
    // Port 0 lets the system pick a free port, read back through getAddress.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", new HttpHandler { def handle(exchange: HttpExchange): Unit = {
      val (status, body) = exchange.getRequestURI.getPath match {
        case "/ok" => (200, """{"a": 1}""")
        case "/other" => (200, """{"a": "x"}""")
        case _ => (404, """{"a": 2}""")
      }
      // The bodies are ASCII, so their length in characters equals their byte count.
      exchange.sendResponseHeaders(status, body.length)
      exchange.getResponseBody.write(body.getBytes)
      exchange.close()
    }})
    server.start()
    try {
      def get(path: String) = Await.result(WSUtil.simpleGet[Map[String, Int]](s"http://127.0.0.1:${server.getAddress.getPort}$path"), 10.seconds)
      // Only a 200 whose JSON reads as the asked map type gives Some. A string value or a 404
      // gives None.
      assertEquals(List(Some(Map("a" -> 1)), None, None), List(get("/ok"), get("/other"), get("/missing")))
    } finally server.stop(0)
  }
}
