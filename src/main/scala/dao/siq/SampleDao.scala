/*
 * Sample persistence contract, bound by Guice to AnormSampleDao; updates target a sample within a
 * qualitometre.
 */
package dao.siq

import com.google.inject.ImplementedBy
import model.siq._

@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {

  def insert(sample: Sample): Option[Double]

  def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit

}
