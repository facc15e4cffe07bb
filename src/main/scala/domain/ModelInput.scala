package domain

import play.api.libs.json.{JsPath, Reads}

/**
 * Reads of the messages that start a job.
 */
object ModelInput {
  val defaultRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
