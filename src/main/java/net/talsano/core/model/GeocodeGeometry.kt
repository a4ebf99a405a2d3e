/*
 * Holds a point geometry whose coordinates list is empty by default; GeoJSON puts longitude before
 * latitude.
 */
package net.talsano.core.model

data class GeocodeGeometry(
    val type: String = "Point",
    val coordinates: List<Double> = emptyList()
)
