/*
 * Computes a single route variant through calculateOne and turns any exception it throws into a
 * null result, so that callers can drop a failed variant.
 */
package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.network.TalsaNoApi

internal suspend fun calculateRouteVariant(
    variant: RouteVariant,
    api: TalsaNoApi,
    context: Context,
    orderedWaypoints: State<List<PlannerWaypoint>>,
    selectedRouteType: MutableState<String>,
    start: MutableState<PlannerWaypoint?>,
    roundTripKm: MutableFloatState,
) = runCatching {
    // The variant goes last here, and the Compose state holders are passed through unchanged.
    calculateOne(
        api,
        context,
        orderedWaypoints,
        selectedRouteType,
        start,
        roundTripKm,
        variant,
    )
}.getOrNull()
