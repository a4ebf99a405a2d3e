/*
 * Deletes a community post through the API and reports the result as a notice. While the call
 * runs, busyAction holds a key naming this action and post. Success also bumps the refresh
 * revision so the screen reloads.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.talsano.core.network.TalsaNoApi

internal suspend fun deletePost(postId: Long, busyAction: MutableState<String?>, api: TalsaNoApi, notice: MutableState<CommunityNotice?>, refreshRevision: MutableIntState) {
    busyAction.value = "delete:$postId"
    runCatching { api.deleteCommunityPost(postId) }
        .onSuccess {
            notice.value = CommunityNotice("Beitrag wurde gelöscht.", CommunityNoticeKind.SUCCESS)
            refreshRevision.intValue++
        }
        .onFailure { throwable ->
            notice.value = CommunityNotice(communityMessage(throwable, "Beitrag konnte nicht gelöscht werden."), CommunityNoticeKind.ERROR)
        }
    // Runs after either outcome, because runCatching captures the failure instead of rethrowing
    // it.
    busyAction.value = null
}
