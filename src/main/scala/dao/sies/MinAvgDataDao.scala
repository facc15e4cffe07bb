/*
 * Reads min/avg data for a bssCode between two dates; Guice binds AnormMinAvgDataDao by default.
 */
package dao.sies

import com.google.inject.ImplementedBy
import model.sies.MinAvgData
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormMinAvgDataDao])
trait MinAvgDataDao extends MeasureDao {

  def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MinAvgData]

}
