package net.talsano.core.model

/**
 * Live-Standort eines Community-Mitglieds.
 */
data class CommunityLiveLocation(
    val user_id: Long? = null,
    val user_name: String? = null,
    val role: String? = null,
    val avatar_url: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy_m: Float? = null,
    val heading_deg: Float? = null,
    val speed_kmh: Double? = null,
    val location_name: String? = null,
    val visibility: String? = null,
    val is_sharing: Boolean = false,
    val is_self: Boolean = false,
    val updated_at: String? = null,
    val expires_at: String? = null
)
