package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.talsano.core.network.TalsaNoApi

/**
 * Loads the live map under the mutex, so a periodic refresh and a reload after stopping never
 * overlap. A refresh keeps the shown map and marks it refreshing; a first load shows loading.
 * Own sharing counts as active only while the local heartbeat is fresh.
 */
internal suspend fun loadLiveMap(
    mutex: Mutex,
    api: TalsaNoApi,
    sharePreferences: CommunityLiveSharePreferences,
    state: MutableState<LiveMapUiState>,
    sharingActive: MutableState<Boolean>,
    refreshing: Boolean,
) = mutex.withLock {
    state.value = state.value.copy(loading = !refreshing, refreshing = refreshing)
    sharingActive.value = sharePreferences.isLikelyActive()
    runCatching { api.communityLiveMap() }
        .onSuccess { response ->
            val liveMap = response.data
            state.value = if (liveMap != null) {
                state.value.copy(loading = false, refreshing = false, liveMap = liveMap, error = null)
            } else {
                state.value.copy(loading = false, refreshing = false, error = response.message ?: "Live-Karte konnte nicht geladen werden.")
            }
        }
        .onFailure { error ->
            state.value = state.value.copy(loading = false, refreshing = false, error = error.communityMessage("Live-Karte konnte nicht geladen werden."))
        }
    Unit
}
