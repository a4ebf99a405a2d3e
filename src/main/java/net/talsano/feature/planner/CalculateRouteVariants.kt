/*
 * Calculates several route variants at once. Each variant runs in its own async child inside a
 * coroutineScope, and all of them are awaited before any results are returned. Failed variants are
 * dropped, and every child reads and writes the same shared Compose state holders.
 */
package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.network.TalsaNoApi

internal suspend fun calculateRouteVariants(
    variants: List<RouteVariant>,
    api: TalsaNoApi,
    context: Context,
    orderedWaypoints: State<List<PlannerWaypoint>>,
    selectedRouteType: MutableState<String>,
    start: MutableState<PlannerWaypoint?>,
    roundTripKm: MutableFloatState,
) = coroutineScope {
    // Results keep the input order minus the failures. For example, if the second of three
    // variants fails, the result holds the first and third. An empty input list gives an empty
    // result.
    variants.map { variant ->
        async {
            calculateRouteVariant(
                variant,
                api,
                context,
                orderedWaypoints,
                selectedRouteType,
                start,
                roundTripKm,
            )
        }
    }.awaitAll().filterNotNull()
}
