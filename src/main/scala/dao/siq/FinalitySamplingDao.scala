/*
 * Contract for inserting finality samplings, bound by Guice to AnormFinalitySamplingDao.
 */
package dao.siq

import com.google.inject.ImplementedBy
import model.siq.FinalitySampling

@ImplementedBy(classOf[AnormFinalitySamplingDao])
trait FinalitySamplingDao {
  def insert(finalitySampling: FinalitySampling): Unit
}
