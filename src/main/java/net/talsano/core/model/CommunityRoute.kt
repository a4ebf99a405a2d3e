/*
 * Identifies a route by id and name, with optional distance, duration, elevation and visibility.
 */
package net.talsano.core.model

data class CommunityRoute(
    val id: Long,
    val name: String,
    val distance_km: Double? = null,
    val duration_min: Int? = null,
    val elevation_gain: Int? = null,
    val visibility: String? = null,
)
