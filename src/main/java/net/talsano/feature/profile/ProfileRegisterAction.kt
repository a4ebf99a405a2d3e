/*
 * Performs one registration request and maps the reply onto the caller's Compose state, with the
 * same reset, await and cancellation handling as the login action. A successful reply leads to an
 * error notice, the email verification mode, a signed-out warning when no token arrives, or a
 * signed-in session with tokens passed to onTokens. Any other thrown error fills the field errors
 * and shows an error notice.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.AuthRegisterRequest
import net.talsano.core.model.UserProfile
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun profileRegisterAction(
    loading: MutableState<Boolean>,
    authNotice: MutableState<UiNotice?>,
    authFieldErrors: MutableState<Map<String, String>>,
    api: TalsaNoApi,
    name: String,
    email: String,
    password: String,
    role: String,
    remember: Boolean,
    onTokens: (String?, String?, Boolean) -> Unit,
    pendingEmail: MutableState<String>,
    authMode: MutableState<GuestAuthMode>,
    profile: MutableState<UserProfile?>,
    signedIn: MutableState<Boolean>,
) {
    loading.value = true
    authNotice.value = null
    authFieldErrors.value = emptyMap()
    val result = try {
        Result.success(api.register(AuthRegisterRequest(name, email, password, role, remember)))
    } catch (e: Throwable) {
        // Cancellations caused by the composition going away are rethrown instead of being reported
        if (isCompositionLifecycleCancellation(e)) {
            if (e is CancellationException) throw e
            // Lifecycle cancellations propagate as CancellationException, keeping the original
            // error as cause, instead of becoming an error notice.
            throw CancellationException("Compose lifecycle changed").apply { initCause(e) }
        }
        Result.failure(e)
    }
    result.fold(
        onSuccess = { response ->
            val tokens = response.data
            when {
                !response.success -> authNotice.value = UiNotice(response.message ?: "Registrierung fehlgeschlagen.", NoticeKind.ERROR)
                // Verification takes priority over any token, and the server-reported email is
                // preferred over the typed one.
                tokens?.requires_email_verification == true -> {
                    pendingEmail.value = tokens.email ?: email
                    authMode.value = GuestAuthMode.VERIFY_EMAIL
                    // Only an explicit mail_sent of false downgrades the notice to a warning; true
                    // or null gives success.
                    authNotice.value = UiNotice(response.message ?: "Bitte bestätige deine E-Mail-Adresse.", if (tokens.mail_sent == false) NoticeKind.WARNING else NoticeKind.SUCCESS)
                }
                // The account exists but no token came back, so this is a warning rather than an
                // error and the user stays signed out.
                tokens?.token.isNullOrBlank() -> authNotice.value = UiNotice("Das Konto wurde erstellt, aber die Anmeldung konnte nicht abgeschlossen werden.", NoticeKind.WARNING)
                else -> {
                    onTokens(tokens?.token, tokens?.refresh_token, remember)
                    profile.value = tokens?.user
                    signedIn.value = true
                }
            }
        },
        onFailure = { error ->
            val failure = error.toApiFailure("Registrierung konnte nicht abgeschlossen werden.")
            authFieldErrors.value = failure.fieldErrors
            authNotice.value = UiNotice(failure.message, NoticeKind.ERROR)
        },
    )
    // Skipped only when a cancellation is rethrown; every other path, including failures, clears
    // the flag here.
    loading.value = false
}
