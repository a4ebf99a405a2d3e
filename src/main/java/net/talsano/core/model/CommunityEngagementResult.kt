/*
 * Reaction and comment data for one post; every field has a default, so an instance with no
 * arguments has empty collections, zero counts and null ids.
 */
package net.talsano.core.model

data class CommunityEngagementResult(
    val post_id: Long? = null,
    val reaction_summary: Map<String, Int> = emptyMap(),
    val reaction_count: Int = 0,
    val my_reaction: String? = null,
    val comment_count: Int = 0,
    val comments: List<CommunityComment> = emptyList(),
)
