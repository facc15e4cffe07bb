/*
 * Reads max data for a bssCode between two dates; Guice binds AnormMaxDataDao by default.
 */
package dao.sies

import com.google.inject.ImplementedBy
import model.sies.MaxData
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormMaxDataDao])
trait MaxDataDao extends MeasureDao {

  def getBetweenDate(bssCode: String, start: DateTime, end: DateTime): Seq[MaxData]
}
