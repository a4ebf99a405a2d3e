/*
 * Holds a route match: the geometry index, progress along the route, distance to the route and the
 * snapped point.
 */
package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

internal data class RouteMatch(
    val geometryIndex: Int,
    val progressMeters: Double,
    val distanceToRouteMeters: Double,
    val snappedPoint: GeoPoint
)
