/*
 * Requests a new verification email for the given address and reports the outcome through two
 * Compose states. loading is set for the duration of the call, and authNotice is cleared
 * beforehand and then set to a success or error notice.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.ResendVerificationRequest
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun resendVerificationEmail(
    loading: MutableState<Boolean>,
    authNotice: MutableState<UiNotice?>,
    api: TalsaNoApi,
    email: String,
) {
    loading.value = true
    authNotice.value = null
    val result = try {
        Result.success(api.resendVerification(ResendVerificationRequest(email = email)))
    } catch (throwable: Throwable) {
        // Cancellations caused by the composition lifecycle are propagated, everything else becomes a failure
        if (isCompositionLifecycleCancellation(throwable)) {
            if (throwable is CancellationException) throw throwable
            // Wrapping the throwable as a CancellationException keeps the original as its cause,
            // and lets the coroutine treat it as cancellation.
            throw CancellationException("Compose lifecycle changed").apply { initCause(throwable) }
        }
        Result.failure(throwable)
    }
    // A returned envelope can still report success = false; that case is shown as an error notice.
    result.onSuccess { envelope ->
        authNotice.value = UiNotice(
            envelope.message ?: "Bestätigungslink wurde angefordert.",
            if (envelope.success) NoticeKind.SUCCESS else NoticeKind.ERROR,
        )
    }.onFailure {
        authNotice.value = UiNotice(it.toApiFailure("Bestätigungslink konnte nicht versendet werden.").message, NoticeKind.ERROR)
    }
    loading.value = false
}
