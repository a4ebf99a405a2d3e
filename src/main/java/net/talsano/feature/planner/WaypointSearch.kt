package net.talsano.feature.planner

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

/**
 * Both lookups run concurrently in this scope. If either fails, the other is cancelled and the
 * error reaches the caller.
 */
private suspend fun TalsaNoApi.searchWaypoints(
    query: String,
    context: Context,
    mapCenter: GeoPoint,
): Pair<List<Poi>, List<GeocodeFeature>> = coroutineScope {
    val poiDeferred = async { findPois(query) }
    val geocodeDeferred = async { geocodeFeatures(context, query, mapCenter) }
    poiDeferred.await() to geocodeDeferred.await()
}
