/*
 * Immutable user profile value that groups nested statistics, saved routes and recent stations.
 */
package net.talsano.core.model

/**
 * Only id and name are required; every other field defaults to null or an empty list.
 */
data class UserProfile(
    val id: Long,
    val name: String,
    val email: String? = null,
    val role: String? = null,
    val avatar: String? = null,
    val cover: String? = null,
    val avatar_path: String? = null,
    val cover_path: String? = null,
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val bio: String? = null,
    val twofa_enabled: Boolean? = null,
    val backup_codes_remaining: Int? = null,
    val stats: UserProfileStats? = null,
    val saved_routes: List<SavedRoute> = emptyList(),
    val recent_stations: List<Poi> = emptyList()
)
