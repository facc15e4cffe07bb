/*
 * Reads raw data for a bssCode between two dates; Guice binds AnormRawDataDao by default.
 */
package dao.sies

import com.google.inject.ImplementedBy
import model.sies.RawData
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormRawDataDao])
trait RawDataDao extends MeasureDao {

  def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[RawData]
}
