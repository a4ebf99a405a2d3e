/*
 * Outcome flags for a community change, each false unless set.
 */
package net.talsano.core.model

data class CommunityMutationResult(
    val updated: Boolean = false,
    val deleted: Boolean = false,
    val removed: Boolean = false,
    val status: String? = null,
)
