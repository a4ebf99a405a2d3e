/*
 * Holds one map search hit: kindLabel defaults to "Ort" without a POI and "POI" with one.
 */
package net.talsano.feature.map

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.Poi

internal data class MapSearchResult(
    val title: String,
    val subtitle: String,
    val point: GeoPoint,
    val poi: Poi? = null,
    val kindLabel: String = if (poi == null) "Ort" else "POI",
) {
    val isPoi: Boolean get() = poi != null
}
