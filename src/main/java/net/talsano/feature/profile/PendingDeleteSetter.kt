/*
 * Callable object that, when invoked, stores its route as the pending delete, with no network
 * call.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import net.talsano.core.model.SavedRoute

internal class PendingDeleteSetter(
    private val route: SavedRoute,
    private val pendingDeleteState: MutableState<SavedRoute?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = route
    }
}
