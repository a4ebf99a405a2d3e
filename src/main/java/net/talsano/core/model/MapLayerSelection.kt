/*
 * Which base layer and overlays are on; defaults to STANDARD with every overlay off.
 */
package net.talsano.core.model

data class MapLayerSelection(
  val base: MapBaseLayer = MapBaseLayer.STANDARD,
  val cycling: Boolean = false,
  val weatherRadar: Boolean = false,
  val traffic: Boolean = false,
)
