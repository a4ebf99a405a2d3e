/*
 * Wraps a route calculation as a parameterless `() -> Unit`, so the caller can hand it over
 * wherever a plain callback is expected. The constructor captures the coroutine scope, the API,
 * the context and the planner's Compose state holders. Each invocation forwards all fifteen
 * captured values unchanged to calculateRoutes.
 */
package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.network.TalsaNoApi

/**
 * The state holders themselves are captured, not snapshots of their values, so anything read
 * through them during a call reflects the current state.
 */
internal class CalculateRoutesAction(
    private val scope: CoroutineScope,
    private val selectedRouteType: MutableState<String>,
    private val start: MutableState<PlannerWaypoint?>,
    private val destination: MutableState<PlannerWaypoint?>,
    private val calculating: MutableState<Boolean>,
    private val calculationRevision: MutableIntState,
    private val error: MutableState<String?>,
    private val selectedProfile: MutableState<String>,
    private val selectedSurface: MutableState<String>,
    private val api: TalsaNoApi,
    private val context: Context,
    private val orderedWaypoints: State<List<PlannerWaypoint>>,
    private val roundTripKm: MutableFloatState,
    private val alternatives: MutableState<List<PlannedRoute>>,
    private val activeRouteIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The arguments must follow calculateRoutes' parameter order, and a swap could still
        // compile because neighbours share types, such as the three String states or start and
        // destination.
        calculateRoutes(scope, selectedRouteType, start, destination, calculating, calculationRevision, error, selectedProfile, selectedSurface, api, context, orderedWaypoints, roundTripKm, alternatives, activeRouteIndex)
    }
}
