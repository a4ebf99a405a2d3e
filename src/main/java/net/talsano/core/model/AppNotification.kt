/*
 * Describes one notification record, with a default on every field so it can be built from partial
 * data.
 */
package net.talsano.core.model

data class AppNotification(
    val id: Long = 0,
    val type: String = "system",
    val title: String = "",
    val body: String = "",
    val link_url: String? = null,
    val target_url: String? = null,
    val read_at: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val route_id: Long? = null,
    val station_id: Long? = null,
    val actor_user_id: Long? = null,
    val actor_name: String? = null,
    val actor_role: String? = null,
    val actor_avatar_url: String? = null,
    val visibility: String? = null,
    val feed_visibility: String? = null,
    val is_unread: Boolean = false
)
