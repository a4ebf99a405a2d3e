/*
 * Holds a route's summary, segments, way points, warnings and extras; every field has a default,
 * and extras defaults to null.
 */
package net.talsano.core.model

data class RouteProperties(
    val summary: RouteSummary = RouteSummary(),
    val segments: List<RouteSegment> = emptyList(),
    val way_points: List<Int> = emptyList(),
    val warnings: List<Map<String, Any>> = emptyList(),
    val extras: Map<String, Any>? = null
)
