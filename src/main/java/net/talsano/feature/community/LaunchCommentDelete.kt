/*
 * When invoked, deletes a community comment in a coroutine, then replaces the shown comment list
 * with the list the server returns and reports the new engagement for the post. A failed request
 * goes to the error callback with a fallback message.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.CommunityComment
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.network.TalsaNoApi

internal class LaunchCommentDelete(
    private val scope: CoroutineScope,
    private val api: TalsaNoApi,
    private val comment: CommunityComment,
    private val onEngagementChanged: (Long, CommunityEngagementResult) -> Unit,
    private val postId: Long,
    private val comments: MutableState<List<CommunityComment>>,
    private val onError: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching routes any exception thrown by the call to the failure branch instead of
            // out of the coroutine.
            runCatching { api.deleteCommunityComment(comment.id) }
                .onSuccess { resultEnvelope ->
                    resultEnvelope.data?.let { engagement ->
                        comments.value = engagement.comments
                        // This only runs when the response carries data; a null data field leaves
                        // the list and engagement unchanged and reports no error.
                        onEngagementChanged(postId, engagement)
                    }
                }
                .onFailure { throwable ->
                    onError(throwable.communityMessage("Kommentar konnte nicht gel\u00f6scht werden."))
                }
        }
    }
}
