/*
 * Raster overlay settings with URLs, attribution and maxZoom; tileSize defaults to 256 and opacity
 * to 0.7.
 */
package net.talsano.core.model

data class RasterOverlayTiles(
  val id: String,
  val urls: List<String>,
  val attribution: String,
  val maxZoom: Int,
  val tileSize: Int = 256,
  val opacity: Float = 0.7f
)
