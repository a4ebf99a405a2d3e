/*
 * Text geocoding query; size defaults to 8, focus point optional.
 */
package net.talsano.core.model

data class GeocodeRequest(
  val text: String,
  val size: Int = 8,
  val fast: Boolean = false,
  val focus_point: GeoPoint? = null,
)
