/*
 * Photo record where only id and filename are required; station_id defaults to zero.
 */
package net.talsano.core.model

data class PoiPhoto(
  val id: Long,
  val station_id: Long = 0,
  val filename: String,
  val original_name: String? = null,
  val url: String? = null,
  val is_anonymous: Int? = null,
  val created_at: String? = null
)
