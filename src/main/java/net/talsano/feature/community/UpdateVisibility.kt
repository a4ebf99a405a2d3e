/*
 * Changes a community post's visibility through the API, in the same order of steps as deletePost.
 * It marks the post busy, makes the call, and sets a success or error notice. Only on success does
 * it bump the revision; it then clears busy.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.talsano.core.model.CommunityPostUpdateRequest
import net.talsano.core.network.TalsaNoApi

internal suspend fun updateVisibility(
    postId: Long,
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    visibility: String,
    notice: MutableState<CommunityNotice?>,
    refreshRevision: MutableIntState,
) {
    // Joining the action and the id, e.g. "visibility:42", keeps this key distinct from
    // "delete:42" for the same post.
    busyAction.value = "visibility:$postId"
    runCatching { api.updateCommunityPost(postId, CommunityPostUpdateRequest(visibility)) }
        .onSuccess {
            notice.value = CommunityNotice("Sichtbarkeit wurde aktualisiert.", CommunityNoticeKind.SUCCESS)
            refreshRevision.intValue++
        }
        .onFailure { throwable ->
            notice.value = CommunityNotice(communityMessage(throwable, "Sichtbarkeit konnte nicht geändert werden."), CommunityNoticeKind.ERROR)
        }
    busyAction.value = null
}
