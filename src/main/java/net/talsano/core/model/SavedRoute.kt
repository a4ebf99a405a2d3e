/*
 * Immutable record of a stored route; only id and name are required, and every other property is
 * nullable or has a default.
 */
package net.talsano.core.model

/**
 * waypoint_count defaults to 0 on its own and is not computed from the waypoints list.
 */
data class SavedRoute(
    val id: Long,
    val name: String,
    val description: String? = null,
    val distance_km: Double? = null,
    val duration_min: Int? = null,
    val elevation_gain: Int? = null,
    val difficulty: String? = null,
    val visibility: String? = null,
    val is_public: Int? = null,
    val bike_profile: String? = null,
    val surface: String? = null,
    val route_status: String? = null,
    val gpx_data: String? = null,
    val author: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val waypoint_count: Int = 0,
    val waypoints: List<SavedRouteWaypoint> = emptyList(),
    val is_bookmarked: Boolean = false,
    val bookmarked_at: String? = null,
)
