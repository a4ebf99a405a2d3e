/*
 * Holds one cluster's latitude, longitude and integer count as one value.
 */
package net.talsano.feature.map

internal data class PoiManualCluster(
    val latitude: Double,
    val longitude: Double,
    val count: Int,
)
