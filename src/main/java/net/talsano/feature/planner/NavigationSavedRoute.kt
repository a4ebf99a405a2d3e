package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.model.RouteSummary
import net.talsano.core.model.SavedRoute

/**
 * A tour handed over for navigation, read from its GPX track, else from its waypoints in sequence
 * order; throws when it carries neither.
 */
internal fun savedRouteToPlannedRoute(route: SavedRoute): PlannedRoute {
    val profile = route.bike_profile ?: "cycling-regular"
    val surface = route.surface ?: "balanced"
    route.gpx_data?.takeIf { it.isNotBlank() }?.let { gpx ->
        return parseGpxText(gpx, route.name, profile, surface).copy(id = "saved-${route.id}", label = route.name)
    }
    val track = route.waypoints.sortedBy { it.sequence }
    require(track.size >= 2) { "Die Tour enthält keinen Streckenverlauf." }
    val geometry = track.map { GeoPoint(it.latitude, it.longitude) }
    return PlannedRoute(
        id = "saved-${route.id}",
        label = route.name,
        profile = profile,
        surface = surface,
        routeType = "saved",
        geometry = geometry,
        elevations = track.map { it.elevation },
        summary = RouteSummary(routeCumulativeDistances(geometry).last(), (route.duration_min ?: 0) * 60.0, route.elevation_gain?.toDouble()),
        segments = emptyList(),
        waypoints = listOf(geometry.first() to "Start", geometry.last() to "Ziel").mapIndexed { index, (point, name) ->
            PlannerWaypoint(id = "saved-$index", name = name, point = point, source = "saved")
        },
    )
}
