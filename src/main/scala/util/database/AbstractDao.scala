package util.database

import anorm.NamedParameter
import org.joda.time.DateTime

/**
 * SQL text with one named parameter per column ({column}), and the parameters, for Anorm to bind.
 */
object AbstractDao {

  def getStringInsert(table: String, columns: List[String]): String =
    s"insert into $table (${columns.mkString(", ")}) values (${columns.map(c => s"{$c}").mkString(", ")})"

  def insert(table: String, columns: List[String]): String = getStringInsert(table, columns)

  def update(table: String, fields: List[String], idField: String): String =
    s"update $table set ${fields.map(f => s"$f={$f}").mkString(", ")} where $idField={$idField}"

  /**
   * Only Int, String, Long, Double and DateTime values are accepted; any other type throws a
   * MatchError.
   */
  def parameter(field: String, value: Any): NamedParameter = NamedParameter(field, value match {
    case d: Int => d
    case s: String => s
    case l: Long => l
    case d: Double => d
    case dt: DateTime => dt.toDate
  })
}
