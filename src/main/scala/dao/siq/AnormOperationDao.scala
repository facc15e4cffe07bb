/*
 * Stores and looks up operation rows of qualitometres_points_operations through Anorm over the
 * injected Play database. Insert first calls findByDate to reject a duplicate, then derives the
 * next operation code per qualitometer from the current maximum and writes the row. Update changes
 * a single named column of the row matching an operation code. getLastOperation reads the
 * latest-starting operation for the qualitometer referenced by a per-code analyses table.
 */
package dao.siq

import javax.inject.Inject

import anorm._
import model.siq.Operation
import org.joda.time.DateTime
import play.api.db.Database
import util.database.AbstractDao

import scala.util.Try

/**
  * Anorm implementation of the operation DAO.
  */
class AnormOperationDao @Inject()(database: Database) extends OperationDao {

  /**
   * Returns the new operation code, or None when a matching operation already exists or the
   * maximum query yields no Double.
   */
  override def insert(operation: Operation): Option[Double] = {
    findByDate(operation.start, operation.hourStart, operation.producer, operation.support, operation.qualitometer) match {
      case Some(_) => None
      case None =>
        database.withConnection { implicit c =>
          // The code is per qualitometer. coalesce turns an empty set into 0, so the first
          // operation gets code 1.
          SQL("select coalesce(max(codeoperation),0) from qualitometres_points_operations where codequalitometre={qualitometre}").on('qualitometre -> operation.qualitometer).apply().head match {
            // Only a single Double value matches. Any other row shape ends in None without
            // inserting.
            case Row(pk: Double) =>
              // For example, an existing maximum of 7 gives code 8.
              val id = pk + 1
              val hourStart = if (operation.hourStart.isDefined) Some(operation.hourStart.get.toDate) else None
              val end = if (operation.end.isDefined) Some(operation.end.get.toDate) else None
              val hourEnd = if (operation.hourEnd.isDefined) Some(operation.hourEnd.get.toDate) else None
              SQL(AbstractDao.insert("qualitometres_points_operations", List[String](
                "codequalitometre",
                "codeoperation",
                "datedebut",
                "heuredebut",
                "datefin",
                "heurefin",
                "commentaires",
                "codepoint",
                "codeproducteur",
                "supportbiologique",
                "qualification",
                "statut",
                "localisation"
              ))

              ).on(
                  "codequalitometre" -> operation.qualitometer,
                  "codeoperation" -> id,
                  "datedebut" -> operation.start.toDate,
                  "heuredebut" -> hourStart,
                  "datefin" -> end,
                  "heurefin" -> hourEnd,
                  "commentaires" -> operation.comment,
                  "codepoint" -> operation.point,
                  "codeproducteur" -> operation.producer,
                  "supportbiologique" -> operation.support,
                  "qualification" -> operation.qualification,
                  "statut" -> operation.status,
                  "localisation" -> operation.localization
                ).execute()
              Some(id)
            case _ => None
          }
        }
    }

  }

  /**
   * The row is selected by codeoperation alone, so rows of every qualitometer sharing that code
   * are changed.
   */
  override def update(field: String, value: Any, id: Double): Unit = {
    database.withConnection { implicit c =>
      // The field name serves as both column and parameter name.
      SQL(AbstractDao.update("qualitometres_points_operations", List[String](field), "codeoperation")).on(AbstractDao.parameter(field, value), 'codeoperation -> id).execute()
    }
  }

  override def findByDate(start: DateTime, hour: Option[DateTime], producer: Option[Double], support: Option[Double], qualitometerId: Double): Option[Operation] = {
    database.withConnection { implicit c =>
      val startHour = if (hour.isDefined) Some(hour.get.toDate) else None
      // "is not distinct from" lets a None hour, producer or support match a NULL column, which
      // plain equality would never match.
      SQL("select * from qualitometres_points_operations where codequalitometre={qualitometer} and datedebut={start} and heuredebut is not distinct from {hour} and codeproducteur is not distinct from {producer} and supportbiologique is not distinct from {support} limit 1").on('qualitometer -> qualitometerId, 'start -> start.toDate, 'hour -> startHour, 'producer -> producer, 'support -> support).as(Operation.parser.singleOpt)
    }
  }

  /**
   * Accepts only non-empty strings of letters, digits, underscores or dollar signs. Null is
   * rejected.
   */
  private def isIdentifierPart(value: String): Boolean =
    value != null && value.matches("[\\w$]+")

  override def getLastOperation(bssCode: String): Option[Operation] = {
    // A code failing the check returns None and runs no query.
    if (!isIdentifierPart(bssCode)) None
    else database.withConnection { implicit c =>
      // The code becomes part of the table name. Try turns any failure, including single finding
      // no row, into None.
      Try(SQL("select * from qualitometres_points_operations where datedebut=(select max(datedebut) from qualitometres_points_operations where codequalitometre=(select codequalitometre from analyses_" + bssCode + " limit 1)) and codequalitometre=(select codequalitometre from analyses_" + bssCode + " limit 1) limit 1").as(Operation.parser.single)).toOption
    }
  }

}
