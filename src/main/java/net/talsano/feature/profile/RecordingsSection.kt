/*
 * Shows the recordings returned by api.recordings() as cards and opens one of two dialogs when the
 * matching state holds a recording. The list is loaded once when the section enters composition.
 * The state holders are passed to RecordingCardContent, and a non-null detail or convertTarget
 * opens the details dialog or the convert dialog. Points for sharing and for the details come from
 * recordingPoints, which fetches the single recording when the list entry has no points. Saving a
 * conversion hands the error, list, target and notice states to convertRecordingToRoute, which
 * decides how they change.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr
import net.talsano.feature.planner.PlannerMessage
import net.talsano.feature.planner.convertRecordingToRoute

// The list entry may come without points; the single recording carries them.
private suspend fun recordingPoints(api: TalsaNoApi, recording: NavigationRecording): List<GeoPoint> =
    (recording.points?.takeIf { it.isNotEmpty() } ?: runCatching { api.recording(recording.id).data?.points }.getOrNull().orEmpty())
        .map { GeoPoint(it.lat, it.lng) }

/**
 * The user's recordings as RecordingCardContent cards. "Analyse" opens the details with story
 * share and save; "Als Tour speichern" asks for name and visibility, then converts.
 */
@Composable
internal fun RecordingsSection(api: TalsaNoApi) {
    val context = LocalContext.current
    // The scope belongs to this composition, so share and convert jobs launched from it end when
    // the section leaves.
    val scope = rememberCoroutineScope()
    // Starts empty, so the "no recordings" text shows until the load finishes.
    val recordings = remember { mutableStateOf(emptyList<NavigationRecording>()) }
    val expandedIds = remember { mutableStateOf(emptySet<Long>()) }
    // Holds the id of the recording with a request in flight, or null when idle. It is only passed
    // on from here.
    val busyId = remember { mutableStateOf<Long?>(null) }
    val detail = remember { mutableStateOf<NavigationRecording?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val convertTarget = remember { mutableStateOf<NavigationRecording?>(null) }
    val notice = remember { mutableStateOf<PlannerMessage?>(null) }
    // Keyed on Unit, so the load runs once per entry into composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            recordings.value = api.recordings().data.orEmpty()
        } catch (t: Throwable) {
            // Cancellation is rethrown so that leaving the composition ends the effect instead of
            // writing an error message.
            if (t is CancellationException) throw t
            error.value = t.uiMessage("Aufzeichnungen konnten nicht geladen werden.")
        }
    }
    Text(tr("Gespeicherte Aufzeichnungen"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    error.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    notice.value?.let { Text(tr(it.text), color = MaterialTheme.colorScheme.primary) }
    // A failed load leaves the list empty, so this text shows together with the error.
    if (recordings.value.isEmpty()) Text(tr("Noch keine Aufzeichnungen gespeichert"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    recordings.value.forEach { recording ->
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
            Column {
                // The first argument is whether this card's id is in the expanded set.
                RecordingCardContent(
                    recording.id in expandedIds.value, recording, expandedIds, scope, api, busyId, detail, error, convertTarget,
                )
                // The story actions render on IO and then toast or start the chooser, so they run on Main.
                TextButton(onClick = { scope.launch(Dispatchers.Main) { shareRecording(context, recording, recordingPoints(api, recording)) } }) {
                    Text(tr("Teilen"))
                }
            }
        }
    }

    detail.value?.let { recording ->
        val points = remember(recording) { mutableStateOf(emptyList<GeoPoint>()) }
        // Runs again whenever the detail recording changes. The shown count is the number of
        // loaded points, not a field of the recording.
        LaunchedEffect(recording) { points.value = recordingPoints(api, recording) }
        AlertDialog(
            onDismissRequest = { detail.value = null },
            title = { Text(tr("Aufzeichnungsdetails")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(tr(recording.name), fontWeight = FontWeight.Bold)
                    // Two decimals in the app locale, so 12.345 km prints as 12.35 with a
                    // dot-decimal locale.
                    RecordingInfoLine("Distanz", String.format(AppI18n.locale(), "%.2f km", recording.distance_km))
                    RecordingInfoLine("Fahrzeit", formatRecordingSeconds(recording.total_duration_sec))
                    RecordingInfoLine("Ø Tempo", String.format(AppI18n.locale(), "%.1f km/h", recording.avg_speed_kmh))
                    RecordingInfoLine("Maximaltempo", String.format(AppI18n.locale(), "%.1f km/h", recording.max_speed_kmh))
                    RecordingInfoLine("Anstieg", "${recording.elevation_gain} m")
                    RecordingInfoLine("GPS-Punkte", points.value.size.toString())
                }
            },
            confirmButton = {
                Row {
                    // Both story actions use points.value at the moment of the tap. Tapped before
                    // loading finishes, they get an empty list.
                    TextButton(onClick = { scope.launch(Dispatchers.Main) { shareStory(recording, points.value, context) } }) { Text(tr("Story teilen")) }
                    TextButton(onClick = { scope.launch(Dispatchers.Main) { saveStory(recording, points.value, context) } }) { Text(tr("Story speichern")) }
                }
            },
            dismissButton = { TextButton(onClick = { detail.value = null }) { Text(tr("Schließen")) } },
        )
    }
    convertTarget.value?.let { target ->
        val name = remember(target) { mutableStateOf(target.name) }
        val visibility = remember(target) { mutableStateOf("private") }
        AlertDialog(
            onDismissRequest = { convertTarget.value = null },
            title = { Text(tr("Als Tour speichern")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Track, Höhenwerte und Fahrstatistik werden in die gefahrene Tour übernommen."))
                    OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("Name der Tour")) })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair is the value handed to the conversion and the label shown on
                        // its chip.
                        listOf("private" to "Privat", "public" to "Öffentlich").forEach { (value, label) ->
                            FilterChip(visibility.value == value, { visibility.value = value }, label = { Text(tr(label)) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The name is trimmed before sending, and null is passed as the fifth
                        // argument.
                        convertRecordingToRoute(api, target, name.value.trim(), visibility.value, null, error, recordings, convertTarget, notice)
                    }
                }) { Text(tr("Speichern")) }
            },
            dismissButton = { TextButton(onClick = { convertTarget.value = null }) { Text(tr("Abbrechen")) } },
        )
    }
}
