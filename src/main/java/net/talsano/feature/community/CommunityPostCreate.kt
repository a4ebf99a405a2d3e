/*
 * Publishes a community post and updates shared screen state from the result. busyAction marks the
 * request as running. On success the composer closes, a success notice appears and refreshRevision
 * goes up. An unsuccessful response or a thrown error only sets an error notice.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.talsano.core.model.CommunityPostCreateRequest
import net.talsano.core.network.TalsaNoApi

internal suspend fun createCommunityPost(
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    request: CommunityPostCreateRequest,
    showComposer: MutableState<Boolean>,
    notice: MutableState<CommunityNotice?>,
    refreshRevision: MutableIntState,
) {
    busyAction.value = "create-post"
    runCatching { api.createCommunityPost(request) }
        .onSuccess { response ->
            if (response.success) {
                showComposer.value = false
                notice.value = CommunityNotice("Beitrag wurde veröffentlicht.", CommunityNoticeKind.SUCCESS)
                // Bumping the revision makes the screen reload its content
                refreshRevision.intValue++
            } else {
                // The server's message wins, and the fixed text covers a null one; the composer
                // stays open here because only the success branch hides it.
                notice.value = CommunityNotice(response.message ?: "Beitrag konnte nicht veröffentlicht werden.", CommunityNoticeKind.ERROR)
            }
        }
        .onFailure { error ->
            notice.value = CommunityNotice(communityMessage(error, "Beitrag konnte nicht veröffentlicht werden."), CommunityNoticeKind.ERROR)
        }
    // Reset after either outcome, once the notice has been set.
    busyAction.value = null
}
