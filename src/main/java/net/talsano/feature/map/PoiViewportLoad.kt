/*
 * Holds a list of Poi items with a total stored separately from it.
 */
package net.talsano.feature.map

import net.talsano.core.model.Poi

internal data class PoiViewportLoad(
    val items: List<Poi>,
    val total: Int,
)
