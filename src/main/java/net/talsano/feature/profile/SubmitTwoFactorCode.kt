/*
 * Submits a two-factor code together with the temporary token from the first login step, and
 * completes sign-in when the code is accepted. The remember flag is read from pendingRemember once
 * for the request and again for onTokens. Composition-lifecycle cancellations are rethrown. Any
 * other throwable, or a rejected envelope, leaves the user signed out with an error notice.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.AuthTwoFactorRequest
import net.talsano.core.model.UserProfile
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun submitTwoFactorCode(
    loading: MutableState<Boolean>,
    authNotice: MutableState<UiNotice?>,
    api: TalsaNoApi,
    tempToken: String,
    code: String,
    pendingRemember: MutableState<Boolean>,
    onTokens: (String?, String?, Boolean) -> Unit,
    profile: MutableState<UserProfile?>,
    pendingTwoFactorToken: MutableState<String?>,
    signedIn: MutableState<Boolean>,
) {
    loading.value = true
    authNotice.value = null
    val result = try {
        Result.success(
            api.verifyTwoFactor(
                AuthTwoFactorRequest(
                    temp_token = tempToken,
                    code = code,
                    remember_me = pendingRemember.value,
                ),
            ),
        )
    } catch (throwable: Throwable) {
        // Cancellations caused by the composition lifecycle are propagated, everything else becomes a failure
        if (isCompositionLifecycleCancellation(throwable)) {
            if (throwable is CancellationException) throw throwable
            throw CancellationException("Compose lifecycle changed").apply { initCause(throwable) }
        }
        Result.failure(throwable)
    }
    result.onSuccess { envelope ->
        val data = envelope.data
        // isNullOrBlank on data?.token is also true when data itself is null, so a missing payload
        // takes the error branch.
        if (!envelope.success || data?.token.isNullOrBlank()) {
            authNotice.value = UiNotice(envelope.message ?: "2FA-Code konnte nicht bestätigt werden.", NoticeKind.ERROR)
        } else {
            // The check above guarantees that data is non-null here. Tokens are handed to onTokens
            // before the profile is stored and before signedIn is set.
            onTokens(data?.token, data?.refresh_token, pendingRemember.value)
            profile.value = data?.user
            // The temporary token is cleared only on success, so after a rejected code it stays
            // available for another attempt.
            pendingTwoFactorToken.value = null
            signedIn.value = true
        }
    }.onFailure {
        authNotice.value = UiNotice(it.toApiFailure("2FA-Code konnte nicht bestätigt werden.").message, NoticeKind.ERROR)
    }
    loading.value = false
}
