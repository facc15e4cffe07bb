package util

import org.joda.time.DateTime

/**
 * Chronological ordering of dates, for minBy and maxBy.
 */
trait SortDateTime {
  implicit val dateTimeOrdering: Ordering[DateTime] = Ordering.fromLessThan(_ isBefore _)
}
