package net.talsano.feature.profile

import net.talsano.core.model.GeoPoint

/**
 * Every label is a ready-to-show string. Only points carries raw geometry.
 */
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
