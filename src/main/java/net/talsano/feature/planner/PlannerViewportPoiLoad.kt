/*
 * Pairs a list of loaded POIs with a separately supplied total count.
 */
package net.talsano.feature.planner

import net.talsano.core.model.Poi

internal data class PlannerViewportPoiLoad(
    val items: List<Poi>,
    val total: Int,
)
