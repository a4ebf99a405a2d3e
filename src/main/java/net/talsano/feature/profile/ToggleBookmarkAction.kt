/*
 * Turns adding or removing one route's bookmark into a no-argument callback. Each call launches a
 * coroutine that marks the route busy and calls the API direction chosen by isSaved. On success it
 * updates the shared saved-routes list and calls onDataChanged. Otherwise it stores an error
 * message, then clears the busy marker.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal class ToggleBookmarkAction(
    private val scope: CoroutineScope,
    private val route: SavedRoute,
    private val isSaved: Boolean,
    private val api: TalsaNoApi,
    private val onDataChanged: () -> Unit,
    private val busyId: MutableState<Long?>,
    private val savedRoutes: MutableState<List<SavedRoute>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Cleared after the try/catch, so a rejected or throwing request still ends the busy
            // state.
            busyId.value = route.id
            try {
                // isSaved is fixed at construction, so invoking the same instance twice sends the
                // same request again.
                if (isSaved) {
                    val response = api.removeRouteBookmark(route.id)
                    if (response.success) {
                        // Removes every entry with this id, duplicates included, and assigns a new
                        // list instead of changing the old one.
                        savedRoutes.value = savedRoutes.value.filterNot { it.id == route.id }
                        onDataChanged()
                    } else {
                        error.value = response.message ?: "Tour konnte nicht entfernt werden."
                    }
                } else {
                    val response = api.bookmarkRoute(route.id)
                    if (response.success) {
                        // The newly saved tour is put at the top of the list
                        savedRoutes.value = listOf(route.copy(is_bookmarked = true)) +
                            savedRoutes.value.filterNot { it.id == route.id }
                        onDataChanged()
                    } else {
                        error.value = response.message ?: "Tour konnte nicht gespeichert werden."
                    }
                }
            } catch (t: Throwable) {
                // The fallback text follows the attempted direction: the saving message when
                // isSaved was false, the removing message otherwise.
                error.value = uiMessage(
                    t,
                    if (!isSaved) "Tour konnte nicht gespeichert werden." else "Tour konnte nicht entfernt werden.",
                )
            }
            busyId.value = null
        }
    }
}
