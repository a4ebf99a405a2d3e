package net.talsano.feature.planner

import android.content.Context
import android.net.Uri
import android.util.Xml

import java.io.StringReader
import java.time.Instant

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.model.RouteSummary

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** Reads the picked document and parses it; the file name (without extension) names the import. */
internal fun parseGpx(context: Context, uri: Uri, profile: String, surface: String): PlannedRoute {
    val text = context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
        ?: error("GPX-Datei konnte nicht gelesen werden.")
    val name = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.').orEmpty().ifBlank { "GPX-Track" }
    return parseGpxText(text, name, profile, surface)
}

private class GpxPoint(val point: GeoPoint, var elevation: Double? = null, var time: String? = null, var name: String? = null)

/**
 * The track (trkpt) is the geometry; without one, the route (rtept), then the waypoints (wpt). Waypoints
 * become the plan's stops, else the geometry's first and last point. Elevations are kept only when
 * every geometry point has one, so they stay aligned with the geometry by index.
 */
internal fun parseGpxText(text: String, name: String, profile: String, surface: String): PlannedRoute {
    val lists = mapOf("trkpt" to mutableListOf<GpxPoint>(), "rtept" to mutableListOf(), "wpt" to mutableListOf())
    var gpxName: String? = null
    // Set at </gpx>: a file without it is no GPX or was cut off.
    var complete = false
    var current: GpxPoint? = null
    try {
        val parser = Xml.newPullParser().apply { setInput(StringReader(text)) }
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name in lists) current = null
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "gpx") complete = true
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                in lists -> {
                    val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                    val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                    current = if (lat != null && lon != null) GpxPoint(GeoPoint(lat, lon)).also { lists.getValue(parser.name).add(it) } else null
                }
                "ele" -> current?.elevation = parser.nextText().trim().toDoubleOrNull()
                "time" -> current?.time = parser.nextText().trim()
                "name" -> {
                    val value = parser.nextText().trim().ifEmpty { null }
                    val point = current
                    if (point != null) point.name = value else if (gpxName == null) gpxName = value
                }
            }
        }
    } catch (e: XmlPullParserException) {
        throw IllegalArgumentException("GPX-Datei konnte nicht gelesen werden.", e)
    }
    if (!complete) throw IllegalArgumentException("GPX-Datei konnte nicht gelesen werden.")
    val wpts = lists.getValue("wpt")
    val track = listOf("trkpt", "rtept", "wpt").map { lists.getValue(it) }.firstOrNull { it.size >= 2 }
        ?: throw IllegalArgumentException("Die GPX-Datei enthält keinen Streckenverlauf.")
    val geometry = track.map { it.point }
    val elevations = track.mapNotNull { it.elevation }.takeIf { it.size == track.size }.orEmpty()
    val stops = if (wpts.isNotEmpty() && track !== wpts) wpts else listOf(track.first(), track.last())
    val times = listOfNotNull(track.first().time, track.last().time).mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
    val climbs = elevations.zipWithNext { a, b -> b - a }
    return PlannedRoute(
        id = "gpx-${text.hashCode().toUInt()}",
        label = gpxName ?: name,
        profile = profile,
        surface = surface,
        routeType = "gpx",
        geometry = geometry,
        elevations = elevations,
        summary = RouteSummary(
            distance = routeCumulativeDistances(geometry).last(),
            duration = if (times.size == 2) (times[1].epochSecond - times[0].epochSecond).toDouble().coerceAtLeast(0.0) else 0.0,
            ascent = climbs.filter { it > 0 }.sum().takeIf { elevations.isNotEmpty() },
            descent = climbs.filter { it < 0 }.sumOf { -it }.takeIf { elevations.isNotEmpty() },
        ),
        segments = emptyList(),
        waypoints = stops.mapIndexed { index, stop ->
            PlannerWaypoint(
                id = "gpx-$index",
                name = stop.name ?: if (index == 0) "Start" else if (index == stops.lastIndex) "Ziel" else "Zwischenziel",
                point = stop.point,
                source = "gpx",
            )
        },
        importedGpxName = name,
    )
}
