/*
 * GeoJSON-style geometry that defaults to an empty LineString of coordinate lists.
 */
package net.talsano.core.model

data class RouteGeometry(
    val type: String = "LineString",
    val coordinates: List<List<Double>> = emptyList()
)
