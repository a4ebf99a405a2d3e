/*
 * One recorded track sample; elevation, speed and accuracy may be null, and segmentStart defaults
 * to false.
 */
package net.talsano.feature.planner

data class RecordedTrackPoint(
    val lat: Double,
    val lng: Double,
    val elevation: Double?,
    val speedMps: Double?,
    val accuracyM: Double?,
    val recordedAtEpochMs: Long,
    val segmentStart: Boolean = false,
)
