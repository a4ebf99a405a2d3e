/*
 * Request payload carrying only the comment text, with no post or user id.
 */
package net.talsano.core.model

data class CommunityCommentRequest(val body: String)
