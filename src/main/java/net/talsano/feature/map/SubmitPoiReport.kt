/*
 * Sends a report for a POI and mirrors it in the map state without reloading. On success, a copy
 * with updated counters and status "open" replaces the POI in the list and as the selection. On
 * failure, only a notice is set.
 */
package net.talsano.feature.map

import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiReportRequest
import net.talsano.core.network.TalsaNoApi

internal suspend fun submitPoiReport(
    api: TalsaNoApi,
    poi: Poi,
    reason: String,
    details: String,
    state: MutableState<MapUiState>
) {
    // Any exception from the call goes to onFailure. Example: report_count 3 and
    // active_report_count 0 become 4 and 1, and coerceAtLeast keeps the active count at least 1.
    runCatching { api.reportPoi(poi.id, PoiReportRequest(reason = reason, message = details)) }
        .onSuccess {
            // Reflect the new report locally without reloading the POI
            val reported = poi.copy(
                report_count = poi.report_count + 1,
                active_report_count = (poi.active_report_count + 1).coerceAtLeast(1),
                status = "open"
            )
            state.value = state.value.copy(
                pois = state.value.pois.map { if (it.id == reported.id) reported else it },
                selectedPoi = reported,
                notice = "Meldung wurde eingereicht – danke!"
            )
        }
        .onFailure { error ->
            state.value = state.value.copy(
                notice = error.message ?: "Meldung konnte nicht gesendet werden."
            )
        }
}
