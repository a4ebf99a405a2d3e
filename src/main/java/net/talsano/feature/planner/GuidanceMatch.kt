package net.talsano.feature.planner

/** A position matched onto a route: distance covered along it and distance away from it. */
private data class GuidanceMatch(
    val progressMeters: Double,
    val distanceToRouteMeters: Double,
)
