/*
 * Posts the trimmed draft as a new comment on the post. On success it replaces the shared comment
 * list with the server's list, reports the engagement upward and clears the draft. Failures go to
 * onError.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.CommunityComment
import net.talsano.core.model.CommunityCommentRequest
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.network.TalsaNoApi

internal suspend fun postCommunityComment(
    api: TalsaNoApi,
    postId: Long,
    body: MutableState<String>,
    sending: MutableState<Boolean>,
    comments: MutableState<List<CommunityComment>>,
    onEngagementChanged: (Long, CommunityEngagementResult) -> Unit,
    onError: (String) -> Unit,
) {
    sending.value = true
    runCatching {
        api.createCommunityPostComment(
            postId,
            CommunityCommentRequest(body.value.trim()),
        )
    }.onSuccess { response ->
        val engagement = response.data ?: return@onSuccess
        comments.value = engagement.comments
        onEngagementChanged(postId, engagement)
        body.value = ""
    }.onFailure { error ->
        onError(error.communityMessage("Kommentar konnte nicht gespeichert werden."))
    }
    // Runs after success, failure or missing data alike, resetting the flag set at the start.
    sending.value = false
}
