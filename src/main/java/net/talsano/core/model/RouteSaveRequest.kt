package net.talsano.core.model

// ---------------- SAVE REQUEST ----------------

data class RouteSaveRequest(
    val name: String,
    val description: String? = null,
    val distance_km: Double,
    val elevation_gain: Int,
    val duration_min: Int,
    val difficulty: String = "medium",
    val visibility: String = "private",
    val bike_profile: String,
    val surface: String,
    val route_status: String = "planned",
    
    val waypoints: List<RoutePointPayload>,
    val route_points: List<RoutePointPayload>,
    
    val station_ids: List<Long> = emptyList()
)
