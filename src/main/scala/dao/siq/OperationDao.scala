/*
 * Operation persistence contract, bound by Guice to AnormOperationDao; inserts return an optional
 * numeric key, and updates change one named field by id.
 */
package dao.siq

import com.google.inject.ImplementedBy
import model.siq.Operation
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {

  def insert(operation: Operation): Option[Double]

  def update(field: String, value: Any, id: Double): Unit

  def findByDate(start: DateTime, hour: Option[DateTime], producer: Option[Double], support: Option[Double], qualitometerId: Double): Option[Operation]

  def getLastOperation(bssCode: String): Option[Operation]

}
