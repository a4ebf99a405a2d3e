/*
 * Imports a GPX file chosen by URI and makes it the planner's only route. Parsing uses the
 * currently selected profile and surface. On success, the first and last parsed waypoints become
 * start and destination, the via points are cleared, and a success notice is set. On failure, only
 * the error text changes.
 */
package net.talsano.feature.planner

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint

internal fun importGpx(
    context: Context,
    uri: Uri,
    selectedProfile: MutableState<String>,
    selectedSurface: MutableState<String>,
    via: SnapshotStateList<PlannerWaypoint>,
    start: MutableState<PlannerWaypoint?>,
    destination: MutableState<PlannerWaypoint?>,
    alternatives: MutableState<List<PlannedRoute>>,
    activeRouteIndex: MutableIntState,
    notice: MutableState<PlannerMessage?>,
    error: MutableState<String?>,
) {
    // A newly picked file clears the last one's error. Parse failures are caught here and shown
    // through error instead of propagating.
    error.value = null
    runCatching {
        parseGpx(context, uri, selectedProfile.value, selectedSurface.value)
    }.onSuccess { imported ->
        start.value = imported.waypoints.firstOrNull()
        // With a single parsed waypoint, start and destination are the same point; with none, both
        // become null.
        destination.value = imported.waypoints.lastOrNull()
        via.clear()
        // The imported route replaces every earlier alternative, so index 0 is the only valid
        // active index.
        alternatives.value = listOf(imported)
        activeRouteIndex.intValue = 0
        notice.value = PlannerMessage(
            text = "GPX-Track wurde importiert.",
            tone = PlannerMessageTone.SUCCESS,
        )
    }.onFailure {
        // An exception that has no message falls back to a fixed German text.
        error.value = it.message ?: "GPX-Datei konnte nicht gelesen werden."
    }
}
