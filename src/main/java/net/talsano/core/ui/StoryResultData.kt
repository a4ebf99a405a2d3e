/*
 * Holds a result's title, badge, preformatted statistic labels and its list of GeoPoints.
 */
package net.talsano.core.ui

import net.talsano.core.model.GeoPoint

data class StoryResultData(
    val title: String,
    val badge: String,
    val dateLabel: String,
    val distanceLabel: String,
    val durationLabel: String,
    val speedLabel: String,
    val elevationLabel: String,
    val points: List<GeoPoint>
)
