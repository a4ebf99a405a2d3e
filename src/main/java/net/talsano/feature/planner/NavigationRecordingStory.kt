package net.talsano.feature.planner

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import net.talsano.core.model.GeoPoint
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.StoryResultData
import net.talsano.core.ui.tr

/** 850 m gives "850 m", 12 340 m gives "12.3 km" (decimal mark of the app language). */
internal fun formatRecordingDistance(meters: Double): String =
    if (meters < 1_000.0) "${meters.roundToInt()} m" else String.format(AppI18n.locale(), "%.1f km", meters / 1_000.0)

/** Whole seconds as "m:ss" or "h:mm:ss". */
internal fun formatRecordingDuration(seconds: Int): String =
    if (seconds >= 3_600) "%d:%02d:%02d".format(seconds / 3_600, seconds % 3_600 / 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)

/** The story of a ride; a navigated ride carries the badge "Tour", which StoryShare shows as driven. */
internal fun NavigationRecordingSnapshot.toStoryData(): StoryResultData = StoryResultData(
    title = name ?: sourceRouteLabel ?: tr("Deine Fahrt mit talsaNo"),
    badge = if (navigationRide) "Tour" else "Aufzeichnung",
    dateLabel = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        .format(Instant.ofEpochMilli(startedAtEpochMs).atZone(ZoneId.systemDefault())),
    distanceLabel = formatRecordingDistance(distanceMeters),
    durationLabel = formatRecordingDuration(movingDurationSec),
    speedLabel = String.format(AppI18n.locale(), "%.1f km/h", averageSpeedKmh()),
    elevationLabel = "${elevationGainMeters.roundToInt()} Hm",
    points = points.map { GeoPoint(it.lat, it.lng) },
)
