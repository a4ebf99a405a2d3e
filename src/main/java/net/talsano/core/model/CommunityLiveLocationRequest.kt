package net.talsano.core.model

/**
 * Request-Body zum Teilen des Live-Standorts. `visibility` ist standardmäßig
 * 'friends'.
 */
data class CommunityLiveLocationRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy_m: Float? = null,
    val heading_deg: Float? = null,
    val speed_kmh: Double? = null,
    val visibility: String = "friends",
    val location_name: String? = null,
    val is_sharing: Boolean = true
)
