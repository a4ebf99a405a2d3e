/*
 * Removes a friendship or pending request by id while holding the "friend:<id>" busy key. Success
 * bumps the refresh counter, and failure posts an error notice with a fallback text.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.talsano.core.network.TalsaNoApi

internal suspend fun removeFriend(
    id: Long,
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    notice: MutableState<CommunityNotice?>,
    refreshRevision: MutableIntState,
) {
    busyAction.value = "friend:$id"
    runCatching { api.removeCommunityFriend(id) }
        .onSuccess {
            notice.value = CommunityNotice("Freundschaft oder Anfrage entfernt.", CommunityNoticeKind.SUCCESS)
            refreshRevision.intValue++
        }
        .onFailure { error ->
            notice.value = CommunityNotice(error.communityMessage("Freundschaft konnte nicht entfernt werden."), CommunityNoticeKind.ERROR)
        }
    // Reached after either outcome, so the busy key is always cleared.
    busyAction.value = null
}
