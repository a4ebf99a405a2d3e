/*
 * Pairs an IndexedRouteStep with a distance in meters in one immutable value.
 */
package net.talsano.feature.planner

internal data class UpcomingManeuver(
    val indexedStep: IndexedRouteStep,
    val distanceMeters: Double
)
