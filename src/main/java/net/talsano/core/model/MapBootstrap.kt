/*
 * Initial map state: center, zoom, a poi_limit value and tile configuration.
 */
package net.talsano.core.model

data class MapBootstrap(
  val center: GeoPoint,
  val zoom: Double,
  val poi_limit: Int,
  val tile: TileConfig,
)
