/*
 * Wraps a single reaction value in a one-field request object.
 */
package net.talsano.core.model

data class CommunityReactionRequest(
    val reaction: String,
)
