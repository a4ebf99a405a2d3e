package net.talsano.feature.profile

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.model.SavedRoute
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.StoryResultData

/**
 * Story labels of a recording. The badge "Aufzeichnung" makes StoryShare draw it as recorded.
 */
internal fun toStoryData(recording: NavigationRecording, points: List<GeoPoint>): StoryResultData =
    StoryResultData(
        title = recording.name,
        badge = "Aufzeichnung",
        dateLabel = storyDate(recording.started_at ?: recording.created_at),
        distanceLabel = String.format(AppI18n.locale(), "%.1f km", recording.distance_km),
        durationLabel = formatRecordingSeconds(recording.moving_duration_sec),
        speedLabel = String.format(AppI18n.locale(), "%.1f km/h", recording.avg_speed_kmh),
        elevationLabel = "${recording.elevation_gain} Hm",
        points = points,
    )

/**
 * Story labels of a saved tour. The badge "Tour" makes StoryShare draw it as ridden; the speed is
 * derived from distance and planned duration.
 */
internal fun toStoryData(route: SavedRoute, points: List<GeoPoint>): StoryResultData {
    val distance = route.distance_km ?: 0.0
    val minutes = route.duration_min ?: 0
    return StoryResultData(
        title = route.name,
        badge = "Tour",
        dateLabel = storyDate(route.created_at),
        distanceLabel = String.format(AppI18n.locale(), "%.1f km", distance),
        durationLabel = formatRecordingSeconds(minutes * 60),
        speedLabel = if (minutes > 0) String.format(AppI18n.locale(), "%.1f km/h", distance / (minutes / 60.0)) else "–",
        elevationLabel = "${route.elevation_gain ?: 0} Hm",
        points = points,
    )
}

// "2024-05-01T10:00:00" becomes "01.05.2024"; anything unreadable becomes blank (StoryShare shows "Heute").
private fun storyDate(iso: String?): String =
    runCatching { LocalDate.parse(iso.orEmpty().take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault("")

/**
 * 3725 seconds become "1:02:05", 125 become "02:05".
 */
internal fun formatRecordingSeconds(seconds: Int): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(AppI18n.locale(), "%d:%02d:%02d", h, m, s) else String.format(AppI18n.locale(), "%02d:%02d", m, s)
}
