/*
 * Sends one of two two-factor requests, chosen by the action state, and reports the outcome
 * through the shared loading and notice holders. Both requests carry the trimmed verification code
 * and the current password. A successful regenerate stores the returned backup codes. A successful
 * disable clears the setup, the action and both inputs, then calls loadStatus with the same
 * holders. Lifecycle cancellations are rethrown exactly as in fetchTwoFactorSetup; any other
 * throwable becomes an error notice through toApiFailure.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.concurrent.CancellationException
import net.talsano.core.model.TwoFactorBackupRegenerateRequest
import net.talsano.core.model.TwoFactorDisableRequest
import net.talsano.core.model.TwoFactorSetup
import net.talsano.core.model.TwoFactorStatus
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun submitTwoFactorAction(
    loading: MutableState<Boolean>,
    notice: MutableState<UiNotice?>,
    action: MutableState<String?>,
    api: TalsaNoApi,
    verificationCode: MutableState<String>,
    currentPassword: MutableState<String>,
    backupCodes: MutableState<List<String>>,
    setup: MutableState<TwoFactorSetup?>,
    scope: LifecycleCoroutineScope,
    status: MutableState<TwoFactorStatus?>,
    onStatusChanged: (Boolean, Int) -> Unit,
) {
    loading.value = true
    notice.value = null
    // Any value other than "regenerate", null included, takes the disable branch; for example
    // "disable" and null both send a disable request.
    if (action.value == "regenerate") {
        val result =
            try {
                Result.success(
                    api.regenerateTwoFactorBackupCodes(
                        TwoFactorBackupRegenerateRequest(
                            code = verificationCode.value.trim(),
                            current_password = currentPassword.value,
                        ),
                    ),
                )
            } catch (error: Throwable) {
                // A cancellation caused by the composition lifecycle is propagated, not reported.
                if (isCompositionLifecycleCancellation(error)) {
                    if (error is CancellationException) throw error
                    // The original error is kept as the cause of the cancellation that is
                    // rethrown.
                    throw CancellationException("Compose lifecycle changed").apply { initCause(error) }
                }
                Result.failure(error)
            }
        result.onSuccess { response ->
            if (response.success) {
                // A success without data sets an empty list rather than keeping the old codes, so
                // codes shown earlier are dropped.
                backupCodes.value = response.data?.backup_codes.orEmpty()
                notice.value =
                    UiNotice(
                        response.message ?: "Neue Backup-Codes wurden erstellt.",
                        NoticeKind.SUCCESS,
                    )
            } else {
                // On a reported failure the previous backup codes and both inputs are left
                // unchanged, so the user can retry.
                notice.value =
                    UiNotice(
                        response.message ?: "Backup-Codes konnten nicht erstellt werden.",
                        NoticeKind.ERROR,
                    )
            }
        }.onFailure { error ->
            notice.value =
                UiNotice(
                    error.toApiFailure("Backup-Codes konnten nicht erstellt werden.").message,
                    NoticeKind.ERROR,
                )
        }
    } else {
        val result =
            try {
                Result.success(
                    api.disableTwoFactor(
                        TwoFactorDisableRequest(
                            code = verificationCode.value.trim(),
                            current_password = currentPassword.value,
                        ),
                    ),
                )
            } catch (error: Throwable) {
                // A cancellation caused by the composition lifecycle is propagated, not reported.
                if (isCompositionLifecycleCancellation(error)) {
                    if (error is CancellationException) throw error
                    throw CancellationException("Compose lifecycle changed").apply { initCause(error) }
                }
                Result.failure(error)
            }
        result.onSuccess { response ->
            if (response.success) {
                // Resetting the setup, the action and both inputs leaves no old code or password
                // in state for the next submission.
                setup.value = null
                action.value = null
                verificationCode.value = ""
                currentPassword.value = ""
                notice.value =
                    UiNotice(
                        response.message ?: "2FA wurde deaktiviert.",
                        NoticeKind.SUCCESS,
                    )
                // The same loading and notice holders are passed on; after loadStatus returns, the
                // closing assignment here still sets loading to false.
                loadStatus(
                    scope = scope,
                    loading = loading,
                    api = api,
                    status = status,
                    onStatusChanged = onStatusChanged,
                    notice = notice,
                )
            } else {
                // The inputs are kept after a rejected disable so the user can correct the code or
                // password and submit again.
                notice.value =
                    UiNotice(
                        response.message ?: "2FA konnte nicht deaktiviert werden.",
                        NoticeKind.ERROR,
                    )
            }
        }.onFailure { error ->
            notice.value =
                UiNotice(
                    error.toApiFailure("2FA konnte nicht deaktiviert werden.").message,
                    NoticeKind.ERROR,
                )
        }
    }
    // Skipped when a cancellation is rethrown, in which case loading stays true.
    loading.value = false
}
