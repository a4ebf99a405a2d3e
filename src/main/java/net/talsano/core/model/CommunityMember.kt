/*
 * Immutable profile of one community member with counts and friendship state; all fields but id
 * and name have defaults, so partial data still builds one.
 */
package net.talsano.core.model

data class CommunityMember(
    val id: Long,
    val name: String,
    val role: String? = null,
    val hometown: String? = null,
    val bio: String? = null,
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val routes_count: Int = 0,
    val places_count: Int = 0,
    val friends_count: Int = 0,
    val created_at: String? = null,
    val accepted_at: String? = null,
    val last_post_at: String? = null,
    val friendship: FriendshipState = FriendshipState(),
)
