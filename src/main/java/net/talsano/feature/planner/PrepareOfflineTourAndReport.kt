/*
 * Collects the POIs along a route, stores offline tour data for it and reports the outcome through
 * Compose state. POIs are loaded for the route's corridor bounds, deduplicated by id, and kept
 * only if they match the route within 2000 m. A POI that cannot be matched at all is dropped.
 * Storage runs on the IO dispatcher. On either outcome the busy flag is cleared, and then a
 * success notice or an error message is set.
 */
package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

internal suspend fun prepareOfflineTourAndReport(
    route: PlannedRoute,
    api: TalsaNoApi,
    plannerPois: MutableState<List<Poi>>,
    context: Context,
    offlinePreparationBusy: MutableState<Boolean>,
    offlinePreparationResult: MutableState<OfflineTourPreparationRepository.Result?>,
    notice: MutableState<PlannerMessage?>,
    error: MutableState<String?>
) {
    runCatching {
        val geometry = route.geometry
        val routeCumulative = routeCumulativeDistances(geometry)
        val routeBounds = OfflineTourPreparationRepository.corridorBounds(route)
        // If the viewport request throws, the POIs already shown in the planner are used instead,
        // so the outer runCatching sees only failures from the later steps.
        val responsePois = runCatching {
            loadPlannerViewportPois(api, routeBounds.asApiBounds()).items
        }.getOrElse { plannerPois.value }
        // Keep only POIs within 2 km of the route.
        val corridorPois = responsePois
            .distinctBy { it.id }
            .filter { poi ->
                matchPointToRoute(geometry, routeCumulative, GeoPoint(poi.latitude, poi.longitude))
                    ?.distanceToRouteMeters
                    ?.let { distance -> distance <= 2000.0 }
                    ?: false
            }
        withContext(Dispatchers.IO) {
            prepareOfflineTour(context, route, corridorPois)
        }
    }.onSuccess { result ->
        offlinePreparationBusy.value = false
        offlinePreparationResult.value = result
        notice.value = PlannerMessage("Tourdaten wurden lokal für Offline-Navigation vorbereitet.", PlannerMessageTone.SUCCESS)
    }.onFailure { reason ->
        offlinePreparationBusy.value = false
        // A failure without a message gets the fixed fallback text.
        error.value = reason.message ?: "Offline-Vorbereitung konnte nicht gespeichert werden."
    }
}
