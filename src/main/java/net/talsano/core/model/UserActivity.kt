/*
 * Describes one activity entry; entity_id defaults to 0, while subtitle and created_at default to
 * null.
 */
package net.talsano.core.model

data class UserActivity(
    val type: String,
    val entity_id: Long = 0,
    val title: String,
    val subtitle: String? = null,
    val created_at: String? = null
)
