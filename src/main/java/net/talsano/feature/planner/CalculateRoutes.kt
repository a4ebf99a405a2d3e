package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.network.TalsaNoApi

/** The alternatives offered for one plan: the chosen profile with three routing preferences. */
internal fun plannerRouteVariants(profile: String, surface: String): List<RouteVariant> = listOf(
    // Asphalt uses the road-bike profile ("Nutzt das Rennradprofil und bevorzugt befestigte, glatte Wege.").
    RouteVariant("recommended", "Route wie geplant", if (surface == "asphalt") "cycling-road" else profile, "recommended", surface),
    RouteVariant("fastest", "Schnellste Route", profile, "fastest", surface),
    RouteVariant("shortest", "Kürzeste Route", profile, "shortest", surface),
)

/**
 * Checks the plan, then calculates all variants. A newer calculation bumps calculationRevision, so
 * the result of an older one that finishes later is dropped.
 */
internal fun calculateRoutes(
    scope: CoroutineScope,
    selectedRouteType: MutableState<String>,
    start: MutableState<PlannerWaypoint?>,
    destination: MutableState<PlannerWaypoint?>,
    calculating: MutableState<Boolean>,
    calculationRevision: MutableIntState,
    error: MutableState<String?>,
    selectedProfile: MutableState<String>,
    selectedSurface: MutableState<String>,
    api: TalsaNoApi,
    context: Context,
    orderedWaypoints: State<List<PlannerWaypoint>>,
    roundTripKm: MutableFloatState,
    alternatives: MutableState<List<PlannedRoute>>,
    activeRouteIndex: MutableIntState,
) {
    if (start.value == null || (destination.value == null && selectedRouteType.value != ROUTE_TYPE_ROUND_TRIP)) {
        error.value = "Bitte Start und Ziel setzen."
        return
    }
    val revision = ++calculationRevision.intValue
    calculating.value = true
    error.value = null
    scope.launch {
        val routes = calculateRouteVariants(
            plannerRouteVariants(selectedProfile.value, selectedSurface.value),
            api,
            context,
            orderedWaypoints,
            selectedRouteType,
            start,
            roundTripKm,
        )
        if (revision != calculationRevision.intValue) return@launch
        calculating.value = false
        if (routes.isEmpty()) {
            error.value = "Für diese Punkte wurde keine Route gefunden."
        } else {
            alternatives.value = routes
            activeRouteIndex.intValue = 0
        }
    }
}
