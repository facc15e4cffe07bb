/*
 * String keys naming job log steps: data and web-service phases, volumes and errors.
 */
package constant

object JobLog {
  val START_DATA = "start_data"
  val END_DATA = "end_data"
  val START_CALL_WS = "start_call_ws"
  val END_CALL_WS = "end_call_ws"
  val VOLUME = "volume"
  val VOLUME_ANALYSIS = "volume_analysis"
  val VOLUME_SAMPLES = "volume_samples"
  val ERROR = "error"
}
