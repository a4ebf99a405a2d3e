/*
 * Holds one ride recording as an immutable snapshot and derives figures from it. The track checks
 * build on one another: valid points are filtered, at least two are required, and then a distance
 * or time threshold applies.
 */
package net.talsano.feature.planner

import kotlin.math.max

data class NavigationRecordingSnapshot(
    val clientUuid: String = "",
    val phase: RecordingPhase = RecordingPhase.IDLE,
    val name: String? = null,
    val sourceRouteLabel: String? = null,
    val sourceRouteProfile: String? = null,
    val startedAtEpochMs: Long = 0L,
    val endedAtEpochMs: Long? = null,
    val movingDurationSec: Int = 0,
    val distanceMeters: Double = 0.0,
    val maxSpeedMps: Double = 0.0,
    val elevationGainMeters: Double = 0.0,
    val points: List<RecordedTrackPoint> = emptyList(),
    val savedServerId: Long? = null,
    val navigationRide: Boolean = false,
) {
    /**
     * The clock runs to now while endedAtEpochMs is null, and negative spans clamp to 0. For
     * example, start 1000 and end 4500 gives 3 seconds.
     */
    fun totalDurationSec(now: Long = System.currentTimeMillis()): Int {
        if (startedAtEpochMs <= 0L) return 0
        val end = endedAtEpochMs ?: now
        return (max(0L, end - startedAtEpochMs) / 1000L).toInt()
    }

    /**
     * Uses moving time rather than total time: 100 m over 20 s is 5 m/s, which is 18 km/h.
     */
    fun averageSpeedKmh(): Double =
        if (movingDurationSec > 0) (distanceMeters / movingDurationSec) * 3.6 else 0.0

    fun serverSavablePoints(): List<RecordedTrackPoint> =
        points.filter(RecordedTrackPoint::hasValidServerCoordinate)

    fun hasServerSavableTrack(): Boolean =
        serverSavablePoints().size >= 2

    /**
     * Needs two valid points plus at least 10 m or 10 s of moving time.
     */
    fun hasMeaningfulTrack(): Boolean =
        hasServerSavableTrack() && (distanceMeters >= 10.0 || movingDurationSec >= 10)
}
