/*
 * Ends live location sharing by asking the server to stop, reloading the live map, then showing a
 * snackbar chosen by whether the server confirmed the deletion. A thrown request and a reply
 * without success both lead to the unconfirmed message, which says the point expires by itself
 * within two minutes.
 */
package net.talsano.feature.community

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import net.talsano.core.network.TalsaNoApi

internal suspend fun CoroutineScope.stopLiveShare(
    snackbarHostState: SnackbarHostState,
    api: TalsaNoApi,
    liveMapRequestMutex: Mutex,
    sharePreferences: CommunityLiveSharePreferences,
    state: MutableState<LiveMapUiState>,
    sharingActive: MutableState<Boolean>,
) {
    // runCatching turns any failure into null, so the map reload and the snackbar still run.
    val stopResult = runCatching { api.stopCommunityLiveLocation() }.getOrNull()
    val revoked = stopResult?.success == true
    loadLiveMap(liveMapRequestMutex, api, sharePreferences, state, sharingActive, false)
    snackbarHostState.showSnackbar(
        if (revoked) {
            "Live-Standort beendet: Dein Live-Punkt wurde sofort und unwiderruflich gelöscht."
        } else {
            "Freigabe beendet. Die Server-Löschung konnte nicht bestätigt werden; der flüchtige Punkt verfällt automatisch spätestens nach zwei Minuten."
        },
    )
}
