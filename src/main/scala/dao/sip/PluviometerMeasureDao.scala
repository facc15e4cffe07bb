/*
 * Contract for pluviometer measure tables keyed by id: batch insert returning update counts, and
 * lookup of the latest measure.
 */
package dao.sip

import com.google.inject.ImplementedBy
import model.sip.PluviometerMeasure

@ImplementedBy(classOf[AnormPluviometerMeasureDao])
trait PluviometerMeasureDao {

  def insert(id: Int, pluviometerMeasures: Seq[PluviometerMeasure]): Array[Int]

  protected def createTableIfNotPresent(id: Int): Unit

  def getLastMeasure(id: Int): Option[PluviometerMeasure]

}
