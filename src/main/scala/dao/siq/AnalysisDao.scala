package dao.siq

import com.google.inject.ImplementedBy
import model.siq.Analysis

/**
 * Guice injects AnormAnalysisDao here unless a module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {

  /**
   * Yields the ids given to the analyses, in input order.
   */
  def insert(code: String, analysisSeq: Seq[Analysis]): Seq[Double]

  protected def createTableIfNotPresent(code: String): Unit

}
