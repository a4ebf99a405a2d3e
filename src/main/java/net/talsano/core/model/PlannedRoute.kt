/*
 * Holds one planned route: geometry points, elevations that may be null per entry, a summary,
 * segments and waypoints; importedGpxName defaults to null.
 */
package net.talsano.core.model

data class PlannedRoute(
    val id: String,
    val label: String,
    val profile: String,
    val surface: String,
    val routeType: String,
    val geometry: List<GeoPoint>,
    val elevations: List<Double?>,
    val summary: RouteSummary,
    val segments: List<RouteSegment>,
    val waypoints: List<PlannerWaypoint>,
    val importedGpxName: String? = null
)
