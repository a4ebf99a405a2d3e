/*
 * Loads the user's own tours and bookmarked tours once, then renders either a detail screen or
 * both lists with delete and edit dialogs. Every row receives the same state holders. A single
 * busyId therefore disables most actions on all rows while any request runs, and rows open views
 * by setting detailRoute, editingRoute or pendingDelete. Deletion goes through
 * deleteRouteAndRefresh and edits through saveRouteChanges, both of which receive the states they
 * update. onDataChanged is passed to the delete, edit and bookmark paths so the caller can react.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.talsano.core.model.RouteUpdateRequest
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr

/**
 * Own tours (api.routes) and bookmarked tours (api.savedRoutes) with details, story, edit, delete,
 * bookmark and navigation. The details replace the lists while open.
 */
@Composable
internal fun SavedToursSection(api: TalsaNoApi, onStartNavigation: (SavedRoute) -> Unit, onDataChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ownRoutes = remember { mutableStateOf(emptyList<SavedRoute>()) }
    val savedRoutes = remember { mutableStateOf(emptyList<SavedRoute>()) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val detailRoute = remember { mutableStateOf<SavedRoute?>(null) }
    val editingRoute = remember { mutableStateOf<SavedRoute?>(null) }
    val editError = remember { mutableStateOf<String?>(null) }
    val pendingDelete = remember { mutableStateOf<SavedRoute?>(null) }
    // Both requests share one try. If routes() fails, savedRoutes() is never called and both lists
    // stay empty.
    LaunchedEffect(Unit) {
        try {
            ownRoutes.value = api.routes().data.orEmpty()
            // If only this request fails, the own tours are already set and stay visible, while
            // the bookmarks stay empty.
            savedRoutes.value = api.savedRoutes().data.orEmpty()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            error.value = t.uiMessage("Touren konnten nicht geladen werden.")
        }
    }
    // Drawn before the early return, so an error also shows above the detail screen.
    error.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    // Copied to a local value so the null check smart-casts; a MutableState's value property
    // cannot be smart-cast.
    val detail = detailRoute.value
    if (detail != null) {
        RouteDetailScreen(api, detail) { detailRoute.value = null }
        // The return skips the lists and both dialogs, so a pending delete or edit dialog is
        // hidden while details are open.
        return
    }
    // One lambda wires both lists the same way. isSaved is matched by id against the bookmarks, so
    // an own tour that is also bookmarked offers "Nicht mehr merken".
    val row: @Composable (SavedRoute, Boolean) -> Unit = { route, own ->
        SavedTourRow(route, own, savedRoutes.value.any { it.id == route.id }, api, onStartNavigation, onDataChanged,
            busyId, savedRoutes, error, detailRoute, editingRoute, editError, pendingDelete)
    }
    Text(tr("Meine Touren"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // Only the own list has an empty text. An empty bookmark list shows just its heading.
    if (ownRoutes.value.isEmpty()) Text(tr("Keine eigenen Touren vorhanden"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    ownRoutes.value.forEach { row(it, true) }
    Text(tr("Gemerkte Touren"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    // A tour that is both own and bookmarked appears in both lists.
    savedRoutes.value.forEach { row(it, false) }

    // The confirm handler clears pendingDelete before launching, which closes the dialog so it
    // cannot start a second delete.
    pendingDelete.value?.let { route ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(tr("Tour löschen?")) },
            text = { Text(tr(route.name)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    // A deleted tour leaves the bookmarked list too.
                    val onDeleted = { savedRoutes.value = savedRoutes.value.filterNot { it.id == route.id }; onDataChanged() }
                    scope.launch { deleteRouteAndRefresh(route, api, onDeleted, busyId, ownRoutes, error) }
                }) { Text(tr("Löschen")) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(tr("Abbrechen")) } },
        )
    }
    editingRoute.value?.let { route ->
        val name = remember(route) { mutableStateOf(route.name) }
        // A null description becomes an empty field, and saving then sends an empty string rather
        // than null.
        val description = remember(route) { mutableStateOf(route.description.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingRoute.value = null },
            title = { Text(tr("Tour bearbeiten")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("Name der Tour")) })
                    OutlinedTextField(description.value, { description.value = it }, label = { Text(tr("Beschreibung")) })
                    editError.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val request = RouteUpdateRequest(name = name.value.trim(), description = description.value.trim())
                        scope.launch {
                            // Save stays disabled while busyId is set, the same flag that disables
                            // the row actions.
                            saveRouteChanges(route, api, request, onDataChanged, busyId, editError, ownRoutes, editingRoute)
                        }
                    },
                    enabled = busyId.value == null,
                ) { Text(tr("Speichern")) }
            },
            dismissButton = { TextButton(onClick = { editingRoute.value = null }) { Text(tr("Abbrechen")) } },
        )
    }
}

/**
 * Renders one tour with its name, a summary line and action buttons. Every gated button takes its
 * handler from remember, keyed on the route and, for the bookmark, on isSaved, so the handler is
 * rebuilt only when those keys change. The handlers receive the shared state holders from
 * SavedToursSection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SavedTourRow(
    route: SavedRoute,
    own: Boolean,
    isSaved: Boolean,
    api: TalsaNoApi,
    onStartNavigation: (SavedRoute) -> Unit,
    onDataChanged: () -> Unit,
    busyId: MutableState<Long?>,
    savedRoutes: MutableState<List<SavedRoute>>,
    error: MutableState<String?>,
    detailRoute: MutableState<SavedRoute?>,
    editingRoute: MutableState<SavedRoute?>,
    editError: MutableState<String?>,
    pendingDelete: MutableState<SavedRoute?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on every recomposition, so when busyId changes all rows switch their buttons together.
    val idle = busyId.value == null
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(tr(route.name), fontWeight = FontWeight.Bold)
            // A null distance prints as 0.0 km and a null author is dropped by listOfNotNull. For
            // example, 14.2 with author X gives "14.2 km · X" with a dot-decimal locale.
            Text(
                tr(listOfNotNull(String.format(AppI18n.locale(), "%.1f km", route.distance_km ?: 0.0), route.author).joinToString(" · ")),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow {
                TextButton(onClick = remember(route) { RouteDetailLoader(scope, route, api, busyId, detailRoute, error) }, enabled = idle) {
                    Text(tr("Details"))
                }
                TextButton(
                    onClick = remember(route) { StartNavigationAction(scope, route, api, onStartNavigation, busyId, error) },
                    enabled = idle,
                ) { Text(tr("Navigieren")) }
                TextButton(
                    onClick = remember(route, isSaved) {
                        ToggleBookmarkAction(scope, route, isSaved, api, onDataChanged, busyId, savedRoutes, error)
                    },
                    enabled = idle,
                ) { Text(tr(if (isSaved) "Nicht mehr merken" else "Merken")) }
                // Sharing is not gated by idle, and it uses the track from route.tourTrack()
                // without fetching the full route.
                TextButton(onClick = { scope.launch(Dispatchers.Main) { ShareStoryAction(route, route.tourTrack(), context).perform() } }) {
                    Text(tr("Teilen"))
                }
                // Editing and deleting are offered only in the own list.
                if (own) {
                    TextButton(
                        onClick = remember(route) { EditRouteLoader(scope, route, api, busyId, editError, editingRoute, error) },
                        enabled = idle,
                    ) { Text(tr("Bearbeiten")) }
                    // This only sets pendingDelete; the confirm dialog in SavedToursSection does
                    // the deletion.
                    TextButton(onClick = remember(route) { PendingDeleteSetter(route, pendingDelete) }, enabled = idle) {
                        Text(tr("Löschen"))
                    }
                }
            }
        }
    }
}
