/*
 * Adapts a per-item content-type function into a lookup by position in a fixed comment list.
 */
package net.talsano.feature.community

import net.talsano.core.model.CommunityComment

internal class CommunityCommentContentTypeIndexer(
    private val contentType: (Any?) -> Any?,
    private val items: List<CommunityComment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
