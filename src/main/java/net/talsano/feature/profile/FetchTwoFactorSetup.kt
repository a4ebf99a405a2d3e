/*
 * Asks the API to start a two-factor setup and writes the result into three Compose state holders:
 * the loading flag, the notice and the setup. Errors that isCompositionLifecycleCancellation
 * accepts are rethrown as a CancellationException. Any other throwable becomes an error notice.
 * The loading flag is set at the start and cleared at the end.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.TwoFactorSetup
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun fetchTwoFactorSetup(
    loading: MutableState<Boolean>,
    notice: MutableState<UiNotice?>,
    api: TalsaNoApi,
    setup: MutableState<TwoFactorSetup?>,
) {
    loading.value = true
    // Clearing the old notice first keeps a message from an earlier attempt from showing while the
    // new request runs.
    notice.value = null
    val result =
        try {
            Result.success(api.setupTwoFactor())
        } catch (error: Throwable) {
            // A cancellation caused by the composition lifecycle is propagated, not reported.
            if (isCompositionLifecycleCancellation(error)) {
                if (error is CancellationException) throw error
                // Wrapping keeps the original error as the cause, while coroutine code sees a
                // cancellation, because Kotlin's CancellationException is this same JVM type.
                throw CancellationException("Compose lifecycle changed").apply { initCause(error) }
            }
            Result.failure(error)
        }
    result
        .onSuccess { response ->
            setup.value = response.data
            if (!response.success || response.data == null) {
                notice.value =
                    UiNotice(
                        response.message ?: "2FA-Setup konnte nicht gestartet werden.",
                        NoticeKind.ERROR,
                    )
            }
        }.onFailure { error ->
            notice.value =
                UiNotice(
                    error.toApiFailure("2FA-Setup konnte nicht gestartet werden.").message,
                    NoticeKind.ERROR,
                )
        }
    // Only reached when nothing was rethrown; after a rethrown cancellation the loading flag stays
    // true.
    loading.value = false
}
