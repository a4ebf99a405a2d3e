/*
 * Pairs a route_id with a recording_id; already_converted defaults to false when it is not given.
 */
package net.talsano.core.model

data class RecordingRouteResult(
  val route_id: Long,
  val recording_id: Long,
  val name: String? = null,
  val visibility: String? = null,
  val already_converted: Boolean = false
)
