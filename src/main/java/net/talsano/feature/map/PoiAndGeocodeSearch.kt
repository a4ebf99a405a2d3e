/*
 * Starts a POI lookup and a geocoder search for one query concurrently in the caller's scope. It
 * returns both result lists as a pair only after both have finished.
 */
package net.talsano.feature.map

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.UnifiedGeocoder

/** Loads POIs and geocoded places for the same query in parallel. */
internal class PoiAndGeocodeSearch(
    private val searchApi: TalsaNoApi,
    private val query: String,
    private val context: Context,
    private val focusPoint: GeoPoint
) {
    suspend fun search(scope: CoroutineScope): Pair<List<Poi>, List<GeocodeFeature>> {
        val poisDeferred = scope.async {
            // A thrown error, a response flagged unsuccessful and null data all become an empty
            // list, so the POI half never fails the pair.
            runCatching { searchApi.pois(query = query, limit = 10) }.getOrNull()?.takeIf { it.success }?.data
                .orEmpty()
        }
        // Errors from the geocoder are not caught here, so they are rethrown at the await below.
        val geoDeferred = scope.async {
            UnifiedGeocoder.search(context, searchApi, query, 12, focusPoint)
        }
        // Both are awaited before returning, so the slower search sets the total wait.
        return poisDeferred.await() to geoDeferred.await()
    }
}
