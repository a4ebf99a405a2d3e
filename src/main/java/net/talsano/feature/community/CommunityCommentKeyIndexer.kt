/*
 * Maps a list position to a non-null key by applying the key function to that comment.
 */
package net.talsano.feature.community

import net.talsano.core.model.CommunityComment

internal class CommunityCommentKeyIndexer(
    private val key: (Any?) -> Any,
    private val items: List<CommunityComment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
