package net.talsano.core.model

/**
 * Aggregat-Antwort der Live-Map.
 */
data class CommunityLiveMap(
    val locations: List<CommunityLiveLocation> = emptyList(),
    val own_location: CommunityLiveLocation? = null,
    val ttl_seconds: Int = 120,
    val update_interval_seconds: Int = 15
)
