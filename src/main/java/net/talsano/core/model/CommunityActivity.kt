/*
 * Holds one community feed entry as an immutable value: who posted it, its text, an optional
 * place, route or station link, and reaction and comment data. Every property has a default, so an
 * instance can be built from any subset of values; id falls back to an empty string and type to
 * "post".
 */
package net.talsano.core.model

/**
 * Route and station data can arrive as the nested objects, as flat name and detail fields, or as
 * ids alone, and none is filled from the others. The generated equals compares every property,
 * including the reaction map and comment list.
 */
data class CommunityActivity(
    val id: String = "",
    val type: String = "post",
    val created_at: String? = null,
    val updated_at: String? = null,
    val user_id: Long? = null,
    val user_name: String? = null,
    val user_role: String? = null,
    val avatar_url: String? = null,
    val user_avatar_url: String? = null,
    val title: String? = null,
    val content: String? = null,
    val notification_type: String? = null,
    val target_url: String? = null,
    val visibility: String? = null,
    val route_id: Long? = null,
    val station_id: Long? = null,
    val location_name: String? = null,
    val location_lat: Double? = null,
    val location_lng: Double? = null,
    val route: CommunityRoute? = null,
    val station: CommunityStation? = null,
    val route_name: String? = null,
    val route_distance_km: Double? = null,
    val route_visibility: String? = null,
    val station_name: String? = null,
    val station_city: String? = null,
    val station_type: String? = null,
    val reaction_summary: Map<String, Int> = emptyMap(),
    val reaction_count: Int = 0,
    val my_reaction: String? = null,
    val comment_count: Int = 0,
    val comments: List<CommunityComment> = emptyList()
)
