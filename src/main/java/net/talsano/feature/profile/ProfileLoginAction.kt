/*
 * Performs one login request and writes the outcome into the caller's Compose state. Thrown errors
 * become a failed Result unless judged a composition lifecycle cancellation, which propagates. A
 * successful response ends as an error notice, a pending two-factor step, a missing-token error,
 * or a signed-in session with tokens passed to onTokens. Failures may instead switch to email
 * verification.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.AuthLoginRequest
import net.talsano.core.model.UserProfile
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun profileLoginAction(
    loading: MutableState<Boolean>,
    authNotice: MutableState<UiNotice?>,
    authFieldErrors: MutableState<Map<String, String>>,
    api: TalsaNoApi,
    email: String,
    password: String,
    remember: Boolean,
    onTokens: (String?, String?, Boolean) -> Unit,
    pendingTwoFactorToken: MutableState<String?>,
    pendingEmail: MutableState<String>,
    pendingRemember: MutableState<Boolean>,
    authMode: MutableState<GuestAuthMode>,
    profile: MutableState<UserProfile?>,
    signedIn: MutableState<Boolean>,
) {
    // Reset before the request so notices and field errors from an earlier attempt never sit
    // beside the new outcome.
    loading.value = true
    authNotice.value = null
    authFieldErrors.value = emptyMap()
    val result = try {
        Result.success(api.login(AuthLoginRequest(email, password, remember)))
    } catch (e: Throwable) {
        // Cancellations caused by the composition going away are rethrown instead of being reported
        if (isCompositionLifecycleCancellation(e)) {
            if (e is CancellationException) throw e
            // Other errors judged lifecycle cancellations are wrapped with the original as cause,
            // so the coroutine ends cancelled instead of showing a login failure.
            throw CancellationException("Compose lifecycle changed").apply { initCause(e) }
        }
        Result.failure(e)
    }
    result.fold(
        onSuccess = { response ->
            val tokens = response.data
            when {
                !response.success -> authNotice.value = UiNotice(response.message ?: "Anmeldung fehlgeschlagen.", NoticeKind.ERROR)
                // Checked before the token test: with requires_2fa true but a blank temp_token,
                // this branch is skipped and the missing token then yields the error below.
                tokens?.requires_2fa == true && !tokens.temp_token.isNullOrBlank() -> {
                    pendingTwoFactorToken.value = tokens.temp_token
                    pendingEmail.value = tokens.user?.email ?: email
                    pendingRemember.value = remember
                    authMode.value = GuestAuthMode.TWO_FACTOR
                    authNotice.value = UiNotice("Bestätige die Anmeldung mit deinem Authenticator- oder Backup-Code.", NoticeKind.INFO)
                }
                // Also catches a successful response whose data is null, since the safe call
                // yields null.
                tokens?.token.isNullOrBlank() -> authNotice.value = UiNotice("Die API hat kein Zugriffstoken geliefert.", NoticeKind.ERROR)
                else -> {
                    onTokens(tokens?.token, tokens?.refresh_token, remember)
                    profile.value = tokens?.user
                    signedIn.value = true
                }
            }
        },
        onFailure = { error ->
            val failure = error.toApiFailure("Verbindung zu talsaNo.net fehlgeschlagen.")
            authFieldErrors.value = failure.fieldErrors
            if (failure.requiresEmailVerification) {
                // Field errors are kept in both branches; an unverified account switches to
                // verification, preferring the email the server reports.
                pendingEmail.value = failure.email ?: email
                authMode.value = GuestAuthMode.VERIFY_EMAIL
                authNotice.value = UiNotice(failure.message, NoticeKind.WARNING)
            } else {
                authNotice.value = UiNotice(failure.message, NoticeKind.ERROR)
            }
        },
    )
    // Reached after every handled outcome, but not when a cancellation is rethrown above.
    loading.value = false
}
