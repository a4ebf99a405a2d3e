/*
 * Only name is required; visibility defaults to private, difficulty to medium and bike_profile to
 * cycling-regular.
 */
package net.talsano.core.model

data class RecordingToRouteRequest(
  val name: String,
  val description: String? = null,
  val visibility: String = "private",
  val difficulty: String = "medium",
  val bike_profile: String = "cycling-regular"
)
