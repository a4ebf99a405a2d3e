/*
 * Comment record in which only id, user_id and body must be given; the rest default to null or
 * false.
 */
package net.talsano.core.model

data class CommunityComment(
    val id: Long,
    val post_id: Long? = null,
    val user_id: Long,
    val body: String,
    val user_name: String? = null,
    val avatar_url: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val can_edit: Boolean = false,
)
