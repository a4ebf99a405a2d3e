/*
 * Bundles planner bounds: at most 25 waypoints, and round trips from 3 to 200 km.
 */
package net.talsano.core.model

data class PlannerLimits(
    val max_waypoints: Int = 25,
    val round_trip_min_km: Int = 3,
    val round_trip_max_km: Int = 200,
)
