/*
 * Gathers route attributes, waypoint and route point lists, and station ids for an update request;
 * every field is nullable and defaults to null, so callers fill in only the values they need.
 */
package net.talsano.core.model

data class RouteUpdateRequest(
    val name: String? = null,
    val description: String? = null,
    val distance_km: Double? = null,
    val elevation_gain: Int? = null,
    val duration_min: Int? = null,
    val difficulty: String? = null,
    val visibility: String? = null,
    val bike_profile: String? = null,
    val surface: String? = null,
    val route_status: String? = null,
    val waypoints: List<RoutePointPayload>? = null,
    val route_points: List<RoutePointPayload>? = null,
    val station_ids: List<Long>? = null
)
