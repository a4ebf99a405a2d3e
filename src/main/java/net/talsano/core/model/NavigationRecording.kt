/*
 * Describes one recorded navigation session: its identity, originating route, timing, distance,
 * speed and elevation totals, and its sampled points.
 */
package net.talsano.core.model

/**
 * Only id, client_uuid and name are required; points defaults to an empty list but may also be
 * null.
 */
data class NavigationRecording(
    val id: Long,
    val client_uuid: String,
    val name: String,
    val source_route_label: String? = null,
    val source_route_profile: String? = null,
    val started_at: String? = null,
    val ended_at: String? = null,
    val total_duration_sec: Int = 0,
    val moving_duration_sec: Int = 0,
    val distance_km: Double = 0.0,
    val avg_speed_kmh: Double = 0.0,
    val max_speed_kmh: Double = 0.0,
    val elevation_gain: Int = 0,
    val point_count: Int = 0,
    val route_id: Long? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val points: List<NavigationRecordingPointPayload>? = emptyList(),
)
