/*
 * Pairs a marker string with the list of manual cluster points.
 */
package net.talsano.feature.map

internal data class PoiDisplayGeoJson(
    val markers: String,
    val clusterPoints: List<PoiManualCluster>,
)
