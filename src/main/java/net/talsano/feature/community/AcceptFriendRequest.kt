/*
 * Accepts a pending friend request by id. The "friend:<id>" busy key is held during the API call.
 * Success posts a notice and bumps the refresh counter; failure posts an error notice.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.talsano.core.network.TalsaNoApi

internal suspend fun acceptFriendRequest(
    id: Long,
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    notice: MutableState<CommunityNotice?>,
    refreshRevision: MutableIntState,
) {
    // For id 42 the key is "friend:42", the same key that updateFriend and removeFriend set.
    busyAction.value = "friend:$id"
    runCatching { api.acceptCommunityFriend(id) }
        .onSuccess {
            notice.value = CommunityNotice("Freundschaftsanfrage angenommen.", CommunityNoticeKind.SUCCESS)
            refreshRevision.intValue++
        }
        .onFailure { error ->
            notice.value = CommunityNotice(error.communityMessage("Anfrage konnte nicht angenommen werden."), CommunityNoticeKind.ERROR)
        }
    // This line runs after success or failure, because runCatching stops the exception from
    // propagating.
    busyAction.value = null
}
