/*
 * Bundles bounds, key and nonce; data-class equality compares all three, so a different nonce
 * makes requests unequal.
 */
package net.talsano.feature.map

internal data class PoiViewportRequest(
    val bounds: String,
    val key: String,
    val nonce: Int,
)
