/*
 * Runs a POI search and a geocoder lookup for one query at the same time, then flattens both
 * result lists into display rows. searchWaypoints starts both calls inside coroutineScope, so a
 * failure in either cancels the other and propagates to the caller. plannerSearchResults then
 * turns that pair into rows, with POIs first.
 */
package net.talsano.feature.planner

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.poiCategoryLabel

internal suspend fun TalsaNoApi.searchWaypoints(
    query: String,
    context: Context,
    mapCenter: GeoPoint,
): Pair<List<Poi>, List<GeocodeFeature>> = coroutineScope {
    // Both async blocks start before either is awaited, so awaiting the POIs first does not
    // serialize the two requests.
    val poiDeferred = async { searchPois(this@searchWaypoints, query) }
    val geocodeDeferred = async { context.geocode(this@searchWaypoints, query, mapCenter) }
    poiDeferred.await() to geocodeDeferred.await()
}

/** One row per POI, then per geocoder hit with a usable point. */
internal fun plannerSearchResults(pois: List<Poi>, features: List<GeocodeFeature>): List<PlannerSearchResult> =
    pois.map { poi ->
        PlannerSearchResult(
            title = poi.name,
            subtitle = listOfNotNull(poi.address, listOfNotNull(poi.zip, poi.city).joinToString(" ").ifBlank { null }).joinToString(", "),
            point = GeoPoint(poi.latitude, poi.longitude),
            source = "poi",
            kindLabel = poiCategoryLabel(poi.type),
        )
    } + features.filter { it.geometry.coordinates.size >= 2 }.map { feature ->
        val properties = feature.properties
        // Coordinates are read as longitude then latitude, so index 1 becomes the latitude;
        // features with fewer than two values were filtered out above. The title falls back from
        // name to label to street, then to an empty string.
        PlannerSearchResult(
            title = properties.name ?: properties.label ?: properties.street.orEmpty(),
            subtitle = properties.label ?: listOfNotNull(properties.postalcode, properties.city ?: properties.locality).joinToString(" "),
            point = GeoPoint(feature.geometry.coordinates[1], feature.geometry.coordinates[0]),
            source = "geocode",
            kindLabel = if (properties.street != null) "Adresse" else "Ort",
        )
    }
