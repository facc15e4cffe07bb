/*
 * Shared contract for measure tables keyed by bssCode: insert, delete, fetch the latest measure,
 * and create the table.
 */
package dao.sies

import model.sies.Measure

trait MeasureDao {

  def delete(bssCode: String, measures: Seq[Measure]): Unit

  def insert(bssCode: String, data: Seq[Measure]): Unit

  def getLastMeasure(bssCode: String): Option[Measure]

  protected def createTableIfNotPresent(bssCode: String): Unit

}
