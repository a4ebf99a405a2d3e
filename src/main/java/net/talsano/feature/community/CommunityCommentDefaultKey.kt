/*
 * Provides a key function that returns null for every item given.
 */
package net.talsano.feature.community

internal object CommunityCommentDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
