/*
 * Sends, accepts or removes a friendship for a member, chosen by the action string. It sets the
 * same busy key and updates the notice and refresh counter the same way as acceptFriendRequest and
 * removeFriend.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.talsano.core.model.CommunityMember
import net.talsano.core.network.TalsaNoApi

internal suspend fun updateFriend(
    member: CommunityMember,
    busyAction: MutableState<String?>,
    action: String,
    api: TalsaNoApi,
    notice: MutableState<CommunityNotice?>,
    refreshRevision: MutableIntState,
) {
    busyAction.value = "friend:${member.id}"
    runCatching {
        // Only "accept" and "remove" are matched. Any other value, including an empty or
        // misspelled one, sends a new friend request.
        when (action) {
            "accept" -> api.acceptCommunityFriend(member.id)
            "remove" -> api.removeCommunityFriend(member.id)
            else -> api.requestCommunityFriend(member.id)
        }
    }.onSuccess {
        // These branches mirror the call branches above, so the success text matches the request
        // that ran.
        val message = when (action) {
            "accept" -> "Freundschaftsanfrage angenommen."
            "remove" -> "Freundschaft oder Anfrage entfernt."
            else -> "Freundschaftsanfrage gesendet."
        }
        notice.value = CommunityNotice(message, CommunityNoticeKind.SUCCESS)
        refreshRevision.intValue++
    }.onFailure { error ->
        notice.value = CommunityNotice(error.communityMessage("Freundschaft konnte nicht geändert werden."), CommunityNoticeKind.ERROR)
    }
    // The busy key is cleared on both outcomes, since runCatching keeps failures from escaping.
    busyAction.value = null
}
