/*
 * Per-user activity counts and distances, each defaulting to zero, so any value left out reads as
 * zero.
 */
package net.talsano.core.model

data class UserProfileStats(
    val routes_count: Int = 0,
    val talsano_distance_km: Double = 0.0,
    val route_distance_km: Double = 0.0,
    val stations_count: Int = 0,
    val reviews_count: Int = 0,
    val photos_count: Int = 0,
    val reports_count: Int = 0,
    val friends_count: Int = 0
)
