package util.database

/**
 * SQL text with one named parameter per column ({column}), for Anorm to bind.
 */
object AbstractDao {

  def getStringInsert(table: String, columns: List[String]): String =
    s"insert into $table (${columns.mkString(", ")}) values (${columns.map(c => s"{$c}").mkString(", ")})"

  def insert(table: String, columns: List[String]): String = getStringInsert(table, columns)

  def update(table: String, fields: List[String], idField: String): String =
    s"update $table set ${fields.map(f => s"$f={$f}").mkString(", ")} where $idField={$idField}"
}
