package net.talsano.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import net.talsano.core.model.SavedRoute
import net.talsano.core.model.TwoFactorCodeRequest
import net.talsano.core.model.TwoFactorStatus
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode

private suspend fun submitTwoFactorCode(
    loading: MutableState<Boolean>,
    notice: MutableState<UiNotice?>,
    api: TalsaNoApi,
    verificationCode: MutableState<String>,
    onStatusChanged: (enabled: Boolean, remaining: Int) -> Unit,
    backupCodes: MutableState<List<String>>,
    status: MutableState<TwoFactorStatus>,
) {
    loading.value = true
    notice.value = null
    val result = try {
        Result.success(api.enableTwoFactor(TwoFactorCodeRequest(verificationCode.value)))
    } catch (throwable: Throwable) {
        // Cancellations caused by the composition leaving are propagated instead of being shown as errors
        if (isCompositionLifecycleCancellation(throwable)) {
            if (throwable is CancellationException) throw throwable
            // Wrapping keeps the original error as the cause while letting the calling coroutine
            // treat it as cancellation.
            throw CancellationException("Compose lifecycle changed").apply { initCause(throwable) }
        }
        // Any other error is kept as a failure so it ends in the error notice instead of escaping.
        Result.failure(throwable)
    }
    result.onSuccess { response ->
        if (response.success) {
            backupCodes.value = response.data?.backup_codes.orEmpty()
            // When the response gives no remaining count, the number of codes just returned is
            // used, so ten codes and no count gives 10.
            val remaining = response.data?.backup_codes_remaining ?: backupCodes.value.size
            status.value = TwoFactorStatus(true, remaining)
            onStatusChanged(true, remaining)
            notice.value = UiNotice(response.message ?: "2FA wurde aktiviert.", NoticeKind.SUCCESS)
        } else {
            notice.value = UiNotice(response.message ?: "2FA konnte nicht aktiviert werden.", NoticeKind.ERROR)
        }
    }.onFailure { error ->
        notice.value = UiNotice(error.toApiFailure("2FA konnte nicht aktiviert werden.").message, NoticeKind.ERROR)
    }
    loading.value = false
}

@Composable
internal fun ProfileScreen(
    api: TalsaNoApi,
    onStartNavigation: (SavedRoute) -> Unit,
    themeMode: AppThemeMode,
    uiSize: AppUiSize,
    locationStartMode: AppLocationStartMode,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onUiSizeChange: (AppUiSize) -> Unit,
    onLocationStartModeChange: (AppLocationStartMode) -> Unit,
    onNavigationMapThemeModeChange: (NavigationMapThemeMode) -> Unit,
    onNavigationDisplayModeChange: (NavigationDisplayMode) -> Unit,
) {
}
