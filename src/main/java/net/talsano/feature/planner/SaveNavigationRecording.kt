/*
 * Uploads the current recording under the trimmed save name and updates planner state from the
 * result. On success it marks the recording as saved locally, moves it to the front of the server
 * list, closes the save dialog and posts a notice. For a navigated ride it also tries to convert
 * the recording into a private driven route; if that fails, the notice becomes a warning. An
 * unsuccessful response or an exception sets an error instead, and the saving flag is then
 * cleared.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.talsano.core.model.NavigationRecording
import net.talsano.core.model.RecordingToRouteRequest
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

internal suspend fun saveNavigationRecording(
    api: TalsaNoApi,
    context: android.content.Context,
    recording: State<NavigationRecordingSnapshot>,
    saveName: MutableState<String>,
    error: MutableState<String?>,
    serverRecordings: MutableState<List<NavigationRecording>>,
    notice: MutableState<PlannerMessage?>,
    showSaveDialog: MutableState<Boolean>,
    savingRecording: MutableState<Boolean>,
) {
    runCatching {
        val request = NavigationRecordingRepository.toSaveRequest(recording.value, saveName.value.trim())
        val response = api.saveRecording(request)
        val saved = response.data
        if (response.success && saved != null) {
            NavigationRecordingRepository.markSaved(context.applicationContext, saved.id, saved.name)
            // Removing any entry with the same id before prepending keeps the id from appearing
            // twice when the server returns a recording that is already listed.
            serverRecordings.value = listOf(saved) + serverRecordings.value.filterNot { it.id == saved.id }
            if (recording.value.navigationRide) {
                // A navigated ride is converted into a driven tour right away.
                val converted = runCatching {
                    // The inner runCatching stops a conversion failure from reaching the outer
                    // handler, so a recording that was already stored is still reported as saved
                    // rather than as an error.
                    api.recordingToRoute(
                        id = saved.id,
                        request = RecordingToRouteRequest(
                            name = saveName.value.trim(),
                            description = "Mit talsaNo navigiert und als tatsächlich gefahrene Tour gespeichert.",
                            visibility = "private",
                            bike_profile = recording.value.sourceRouteProfile ?: "cycling-regular"
                        )
                    )
                }.getOrNull()
                val route = converted?.data
                notice.value = if (converted?.success == true && route != null) {
                    PlannerMessage(
                        "Fahrt als gefahrene Tour gespeichert · " +
                            "${formatRecordingDistance(recording.value.distanceMeters)} zählen zu „Mit talsaNo gefahren“.",
                        PlannerMessageTone.SUCCESS,
                    )
                } else {
                    PlannerMessage("Fahrt gespeichert. Die gefahrene Tour konnte noch nicht erstellt werden; du kannst sie später unter Aufzeichnungen übernehmen.", PlannerMessageTone.WARNING)
                }
            } else notice.value = PlannerMessage("Aufzeichnung gespeichert. Du kannst sie jederzeit als Tour übernehmen.", PlannerMessageTone.SUCCESS)
            showSaveDialog.value = false
        } else error.value = response.message ?: "Aufzeichnung konnte nicht gespeichert werden."
    }.onFailure {
        error.value = it.toApiFailure("Aufzeichnung konnte nicht gespeichert werden.").message
    }.also { savingRecording.value = false }
}
