/*
 * Converts a recording stored on the server into a planned route through the API, then writes the
 * outcome into Compose state holders. On success it stores the new route id on the matching entry
 * in the recording list, clears the pending conversion target and posts a success notice. An
 * unsuccessful response or a thrown exception only sets an error message and leaves the other
 * state unchanged.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.MutableState
import net.talsano.core.model.NavigationRecording
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.RecordingToRouteRequest
import net.talsano.core.network.TalsaNoApi

internal suspend fun convertRecordingToRoute(
    api: TalsaNoApi,
    target: NavigationRecording,
    name: String,
    visibility: String,
    routeSnapshot: PlannedRoute?,
    error: MutableState<String?>,
    serverRecordings: MutableState<List<NavigationRecording>>,
    conversionTarget: MutableState<NavigationRecording?>,
    notice: MutableState<PlannerMessage?>,
) {
    runCatching {
        // The bike profile comes from the recording's own source profile first, then from the
        // route snapshot's profile, and otherwise falls back to "cycling-regular".
        val response = api.recordingToRoute(
            id = target.id,
            request = RecordingToRouteRequest(
                name = name,
                visibility = visibility,
                bike_profile = target.source_route_profile ?: routeSnapshot?.profile ?: "cycling-regular"
            ),
        )
        val route = response.data
        if (response.success && route != null) {
            serverRecordings.value = serverRecordings.value.map { current ->
                if (current.id == target.id) current.copy(route_id = route.route_id) else current
            }
            conversionTarget.value = null
            notice.value = PlannerMessage("Die Aufzeichnung wurde als gefahrene Tour gespeichert.", PlannerMessageTone.SUCCESS)
        } else error.value = response.message ?: "Die Aufzeichnung konnte nicht als Tour gespeichert werden."
    }.onFailure {
        error.value = it.message ?: "Die Aufzeichnung konnte nicht als Tour gespeichert werden."
    }
}
