/*
 * Post update input carrying only a required visibility value.
 */
package net.talsano.core.model

data class CommunityPostUpdateRequest(
    val visibility: String,
)
