/*
 * Friendship state defaults to status "none", with no request from either side and no acceptance
 * time.
 */
package net.talsano.core.model

data class FriendshipState(
    val status: String = "none",
    val requested_by_me: Boolean = false,
    val requested_by_them: Boolean = false,
    val accepted_at: String? = null
)
