/*
 * Renders one navigation recording as a card: a header with its name, start time and a saved
 * marker, three summary metrics, a details toggle and two action buttons. The card keeps no state
 * of its own; every interaction writes into MutableState holders that the caller owns. expandedIds
 * decides which cards show details, and busyId locks the action buttons while a street-level
 * request runs. detail, error and convertTarget carry results back to the caller. The caller
 * passes expanded in, and the toggle button changes it only indirectly, through expandedIds.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.NavigationRecording
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr

@Composable
internal fun RecordingCardContent(
    expanded: Boolean,
    recording: NavigationRecording,
    expandedIds: MutableState<Set<Long>>,
    scope: CoroutineScope,
    api: TalsaNoApi,
    busyId: MutableState<Long?>,
    detail: MutableState<NavigationRecording?>,
    error: MutableState<String?>,
    convertTarget: MutableState<NavigationRecording?>,
) {
    Column(
        modifier = Modifier.padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Route,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // weight(1f) gives this text column the width left over between the round icon and the
            // optional check icon, so a long name is cut with an ellipsis instead of pushing the
            // icons aside.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 11.dp),
            ) {
                // The second text replaces every 'T' with a space and keeps the first 16
                // characters. A null started_at falls back to the fixed placeholder, which also
                // goes through tr.
                Text(
                    tr(recording.name),
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // ISO timestamp shown as "yyyy-MM-dd HH:mm"
                Text(
                    tr(recording.started_at?.replace('T', ' ')?.take(16) ?: "Datum unbekannt"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A non-null route_id means this recording has already been saved as a tour. The same
            // test further down shows the disabled status button in place of the save action.
            if (recording.route_id != null) {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = "Als Tour gespeichert",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Each value is formatted with the app locale, so a distance of 12.34 shows as "12.3
            // km" or "12,3 km" depending on that locale's decimal separator.
            RecordingSummaryMetric(
                String.format(AppI18n.locale(), "%.1f km", recording.distance_km),
                "Distanz",
            )
            RecordingSummaryMetric(
                String.format(AppI18n.locale(), "%.1f", recording.avg_speed_kmh),
                "Ø km/h",
            )
            RecordingSummaryMetric(
                formatRecordingSeconds(recording.moving_duration_sec),
                "Bewegung",
            )
        }
        // Set minus and set plus build a new set, and assigning that new set to the state is what
        // triggers recomposition. Adding an id that is already present, or removing one that is
        // absent, leaves the set's contents unchanged.
        TextButton(
            onClick = {
                expandedIds.value = if (expanded) {
                    expandedIds.value - recording.id
                } else {
                    expandedIds.value + recording.id
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                tr(if (expanded) "Hide details" else "View details"),
                fontFamily = FontFamily.Monospace,
            )
        }
        // The expanded section shows the raw started_at and ended_at values without the trimming
        // applied in the header.
        if (expanded) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    RecordingInfoLine("started_at", recording.started_at)
                    RecordingInfoLine("ended_at", recording.ended_at)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // busyId is set before the coroutine starts, so both buttons are disabled right away.
            // The finally block clears busyId whether the request succeeds or throws.
            OutlinedButton(
                onClick = {
                    busyId.value = recording.id
                    scope.launch {
                        try {
                            api.streetLevelRecordingTiles(recording.id)
                            // detail is set only after the tile request returns without throwing,
                            // and any earlier error is cleared at the same time. On failure,
                            // detail stays as it was and error gets the exception message or, if
                            // that is null, the fixed fallback text.
                            detail.value = recording
                            error.value = null
                        } catch (e: Exception) {
                            error.value = e.message
                                ?: "Fuer diese Aufnahme konnten keine Strassendaten geladen werden."
                        } finally {
                            busyId.value = null
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                // Disabled while any recording is being processed
                enabled = busyId.value == null,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Analyse")
            }
            if (recording.route_id == null) {
                // Pressing this button only stores the recording in convertTarget. The actual
                // conversion is left to whatever code observes that state.
                Button(
                    onClick = { convertTarget.value = recording },
                    modifier = Modifier.weight(1f),
                    enabled = busyId.value == null,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text("Als Tour speichern")
                }
            } else {
                // With an empty click handler and enabled set to false, this button serves only as
                // a status label for an already saved tour.
                FilledTonalButton(
                    onClick = {},
                    modifier = Modifier.weight(1f),
                    enabled = false,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text("Als Tour gespeichert")
                }
            }
        }
    }
}
