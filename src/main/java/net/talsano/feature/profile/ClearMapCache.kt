/*
 * Sets busy and clears any old notice before asking MapCacheController to clear; the callback then
 * resets busy and turns the Result into a notice pair.
 */
package net.talsano.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import net.talsano.core.ui.MapCacheController

/**
 * Clears the ambient map cache. notice gets (success, German text) once MapLibre answers.
 */
internal fun clearMapCache(
    context: Context,
    busy: MutableState<Boolean>,
    notice: MutableState<Pair<Boolean, String>?>,
) {
    busy.value = true
    // Clearing the old notice keeps an earlier message from showing while the new clear is still
    // running.
    notice.value = null
    MapCacheController.clear(context) { result ->
        busy.value = false
        notice.value = result.fold(
            onSuccess = { true to "Zwischengespeicherte Kartenteile wurden gelöscht." },
            onFailure = { false to (it.message ?: "Karten-Cache konnte nicht geleert werden.") },
        )
    }
}
