import play.api.{Application, Play}
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder

import scala.io.Source
import scala.reflect.ClassTag

/**
 * The Play application of the tests, started once on the test database, whose public schema is
 * recreated and given the siq tables.
 */
object TestApp {

  lazy val app: Application = {
    val app = new GuiceApplicationBuilder().build()
    Play.start(app)
    val schema = Source.fromInputStream(getClass.getResourceAsStream("/siq.sql"), "UTF-8").mkString
    app.injector.instanceOf[Database].withConnection { c =>
      c.createStatement().execute("drop schema public cascade; create schema public; " + schema)
    }
    app
  }

  def get[T: ClassTag]: T = app.injector.instanceOf[T]

  def database: Database = get[Database]
}
