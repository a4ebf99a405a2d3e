/*
 * Creation outcome; built with no arguments it reports not created and no post_id.
 */
package net.talsano.core.model

data class CommunityCreatedResult(
    val created: Boolean = false,
    val post_id: Long? = null,
)
