/*
 * When invoked, switches the UI into editing the given comment and pre-fills the edit text with
 * that comment's current body.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.CommunityComment

internal class EditCommentAction(
    private val comment: CommunityComment,
    private val editing: MutableState<CommunityComment?>,
    private val editBody: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editing.value = comment
        editBody.value = comment.body
    }
}
