/*
 * Carries one finished navigation recording to save: timing, distance, speed and elevation totals
 * plus its points, with start and end timestamps held as plain strings and the source route
 * optional.
 */
package net.talsano.core.model

data class NavigationRecordingSaveRequest(
    val client_uuid: String,
    val name: String,
    val source_route_label: String? = null,
    val source_route_profile: String? = null,
    val started_at: String,
    val ended_at: String,
    val total_duration_sec: Int,
    val moving_duration_sec: Int,
    val distance_km: Double,
    val avg_speed_kmh: Double,
    val max_speed_kmh: Double,
    val elevation_gain: Int,
    val points: List<NavigationRecordingPointPayload>,
)
