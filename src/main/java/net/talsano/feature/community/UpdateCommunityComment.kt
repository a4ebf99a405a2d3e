/*
 * Saves an edited comment's trimmed text. On success it swaps in the server's comment list,
 * reports the engagement for postId and closes the editor by clearing editing. Failures go to
 * onError. Unlike posting, it sets no busy flag.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.CommunityComment
import net.talsano.core.model.CommunityCommentRequest
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.network.TalsaNoApi

internal suspend fun updateCommunityComment(
    api: TalsaNoApi,
    comment: CommunityComment,
    editBody: MutableState<String>,
    postId: Long,
    onEngagementChanged: (Long, CommunityEngagementResult) -> Unit,
    comments: MutableState<List<CommunityComment>>,
    editing: MutableState<CommunityComment?>,
    onError: (String) -> Unit,
) {
    runCatching {
        api.updateCommunityComment(
            comment.id,
            CommunityCommentRequest(editBody.value.trim()),
        )
    }.onSuccess { response ->
        val engagement = response.data ?: return@onSuccess
        comments.value = engagement.comments
        onEngagementChanged(postId, engagement)
        editing.value = null
    }.onFailure { error ->
        onError(error.communityMessage("Kommentar konnte nicht geändert werden."))
    }
}
