/*
 * One planner search row: title, subtitle, map point, origin tag and kind label.
 */
package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

internal data class PlannerSearchResult(
    val title: String,
    val subtitle: String,
    val point: GeoPoint,
    val source: String,
    val kindLabel: String,
)
