/*
 * Runs a text geocoding search from the receiver Context through UnifiedGeocoder, with an optional
 * focus point and a limit of 12 results.
 */
package net.talsano.feature.planner

import android.content.Context

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.UnifiedGeocoder

internal suspend fun Context.geocode(
    api: TalsaNoApi,
    query: String,
    focus: GeoPoint?,
): List<GeocodeFeature> {
    return UnifiedGeocoder.search(this, api, query, 12, focus)
}
