/*
 * Specimen insert contract; Guice binds it to AnormSpecimenDao by default.
 */
package dao.siq

import com.google.inject.ImplementedBy
import model.siq.Specimen

@ImplementedBy(classOf[AnormSpecimenDao])
trait SpecimenDao {

  def insert(specimen: Specimen): Option[Double]

}
