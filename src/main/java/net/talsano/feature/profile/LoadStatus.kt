/*
 * Fetches the two-factor status in a coroutine on the given scope, with loading raised for the
 * duration of the request. A usable reply is written to status and passed to the callback; any
 * other outcome only sets an error notice.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.TwoFactorStatus
import net.talsano.core.network.TalsaNoApi

/**
 * Loads the 2FA status into status and reports it through onStatusChanged. Errors are shown as a
 * notice; the previous status stays.
 */
internal fun loadStatus(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: TalsaNoApi,
    status: MutableState<TwoFactorStatus?>,
    onStatusChanged: (Boolean, Int) -> Unit,
    notice: MutableState<UiNotice?>,
) {
    scope.launch {
        loading.value = true
        try {
            val response = api.twoFactorStatus()
            val data = response.data
            // A reply is used only when success is set and data is present; success without data
            // counts as a failure and uses the fallback text.
            if (response.success && data != null) {
                status.value = data
                onStatusChanged(data.twofa_enabled, data.backup_codes_remaining)
            } else {
                notice.value = UiNotice(response.message ?: "2FA-Status konnte nicht geladen werden.", NoticeKind.ERROR)
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of being
            // shown as a load error.
            if (error is CancellationException) throw error
            notice.value = UiNotice(error.uiMessage("2FA-Status konnte nicht geladen werden."), NoticeKind.ERROR)
        }
        // Reached after both the success and error paths, since the catch handles every throwable
        // other than cancellation.
        loading.value = false
    }
}
