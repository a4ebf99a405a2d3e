/*
 * Holds one member's community profile as an immutable data class, bundling identity, bike
 * details, friendship state, statistics, saved routes, recent stations and posts.
 */
package net.talsano.core.model

/**
 * Only id and name are required; every other field defaults to null, false or an empty list, so
 * callers may omit them.
 */
data class CommunityProfile(
    val id: Long,
    val name: String,
    val role: String? = null,
    val hometown: String? = null,
    val website: String? = null,
    val bio: String? = null,
    val default_bike_profile: String? = null,
    val bike_manufacturer: String? = null,
    val bike_name: String? = null,
    val bike_battery_wh: Int? = null,
    val bike_range_km: Double? = null,
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val created_at: String? = null,
    val is_self: Boolean = false,
    val friendship: FriendshipState = FriendshipState(),
    val stats: UserProfileStats? = null,
    val saved_routes: List<SavedRoute> = emptyList(),
    val recent_stations: List<CommunityStation> = emptyList(),
    val posts: List<CommunityActivity> = emptyList(),
)
