/*
 * Checks the planner's pure rules directly, without the UI. It covers GPX parsing and its error
 * messages, cumulative distances along a geometry, mapping a touch on the elevation chart to a
 * sample, and computing route alternatives. The two routing tests drive calculateRouteVariants and
 * calculateRoutes with Compose state holders as inputs and outputs. They run against a backend
 * started inside the test, so they depend on how that backend answers each profile.
 */
package net.talsano.feature.planner

import android.content.Context
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.talsano.backend.BackendStandIn
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.network.TalsaNoApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlannerRulesTest {
    /**
     * Wraps a body in a GPX 1.1 root with the standard namespace.
     */
    private fun gpx(body: String) = """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">$body</gpx>"""
    /**
     * Longitude is always 7.8, so distances between such points depend only on latitude.
     */
    private fun pt(tag: String, lat: Double, extra: String = "") = """<$tag lat="$lat" lon="7.8">$extra</$tag>"""

    // The track wins over route and waypoints; waypoints become the stops; elevations, ascent and
    // duration come from the points.
    @Test fun parseGpxTrackRouteWaypoints() {
        // The file holds waypoints, a route and a track at once; only the track's three points
        // become the geometry.
        val track = parseGpxText(
            gpx(
                "<metadata><name>Schwarzwald</name></metadata>" + pt("wpt", 48.0, "<name>Hütte</name>") + pt("wpt", 48.02) +
                    "<rte>" + pt("rtept", 47.0) + pt("rtept", 47.1) + "</rte><trk><trkseg>" +
                    pt("trkpt", 48.0, "<ele>300</ele><time>2024-05-01T10:00:00Z</time>") + pt("trkpt", 48.01, "<ele>350</ele>") +
                    pt("trkpt", 48.02, "<ele>320</ele><time>2024-05-01T10:20:00Z</time>") + "</trkseg></trk>",
            ),
            "datei", "cycling-road", "asphalt",
        )
        assertEquals(listOf(48.0, 48.01, 48.02), track.geometry.map { it.lat })
        assertEquals(listOf(300.0, 350.0, 320.0), track.elevations)
        // The named waypoint keeps its name. The unnamed last one is expected to be called Ziel.
        assertEquals(listOf("Hütte", "Ziel"), track.waypoints.map { it.name })
        // The label comes from the metadata name, while importedGpxName is the name argument
        // passed in.
        assertEquals("Schwarzwald" to "datei", track.label to track.importedGpxName)
        // Duration is 1200 s, from 10:00 to 10:20 between the first and last timed points; the
        // middle point has no time.
        assertEquals(1200.0, track.summary.duration, 0.0)
        // Ascent 50 is 300→350, and descent 30 is 350→320.
        assertEquals(50.0 to 30.0, track.summary.ascent to track.summary.descent)
        // 0.02° of latitude at about 111195 m per degree gives about 2224 m.
        assertEquals(2224.0, track.summary.distance, 1.0)

        // Without a track, the route points give geometry and stop names. Only one of the two
        // points has an elevation, and the elevation list is expected to be empty.
        val route = parseGpxText(gpx("<rte>" + pt("rtept", 47.0, "<name>A</name><ele>1</ele>") + pt("rtept", 47.1, "<name>B</name>") + "</rte>"), "r", "p", "s")
        assertEquals(listOf("A", "B"), route.waypoints.map { it.name })
        assertEquals(emptyList<Double>(), route.elevations)
        assertNull(route.summary.ascent)
        // Without a metadata name, the label falls back to the name argument.
        assertEquals("r", route.label)

        // Waypoints alone give all three points as geometry, but only two stops, Start and Ziel.
        val waypoints = parseGpxText(gpx(pt("wpt", 47.0) + pt("wpt", 47.05) + pt("wpt", 47.1)), "w", "p", "s")
        assertEquals(3, waypoints.geometry.size)
        assertEquals(listOf("Start", "Ziel"), waypoints.waypoints.map { it.name })
    }

    @Test fun parseGpxRejectsBadFiles() {
        // An unterminated file, text that is not XML, and a non-GPX root must all fail with the
        // read error.
        listOf("<gpx><trk><trkseg>", "kein xml <<>>", "<kml><trkpt lat=\"1\" lon=\"2\"/></kml>").forEach {
            assertEquals("GPX-Datei konnte nicht gelesen werden.", assertThrows(IllegalArgumentException::class.java) { parseGpxText(it, "x", "p", "s") }.message)
        }
        // Well-formed GPX with no points, or with one valid point plus one whose latitude is not a
        // number, must fail with the no-track error instead.
        listOf(gpx(""), gpx("<trk><trkseg>" + pt("trkpt", 48.0) + """<trkpt lat="x" lon="7"/></trkseg></trk>""")).forEach {
            assertEquals("Die GPX-Datei enthält keinen Streckenverlauf.", assertThrows(IllegalArgumentException::class.java) { parseGpxText(it, "x", "p", "s") }.message)
        }
    }

    @Test fun cumulativeDistancesAndChartSelection() {
        assertEquals(emptyList<Double>(), routeCumulativeDistances(emptyList()))
        // One degree of latitude adds about 111195 m; the repeated third point adds nothing, so
        // the last two totals are equal.
        val distances = routeCumulativeDistances(listOf(GeoPoint(48.0, 7.8), GeoPoint(49.0, 7.8), GeoPoint(49.0, 7.8)))
        assertEquals(0.0, distances[0], 0.0)
        assertEquals(111_195.0, distances[1], 1.0)
        assertEquals(distances[1], distances[2], 0.0)

        val samples = listOf(ElevationChartSample(0, 100.0, 100.0, 0f), ElevationChartSample(4, 200.0, 200.0, 0.6f), ElevationChartSample(9, 150.0, 150.0, 1f))
        val chart = mutableStateOf(IntSize(220, 80))
        var selected: ElevationSelection? = null
        // On a 220-wide chart, x 125 is at about 0.57 of the width, nearest the sample at fraction
        // 0.6, which is index 4.
        selectAtX(10f, samples, { selected = it }, chart, 125f)
        assertEquals(ElevationSelection(4, 200.0), selected)
        // An x far past the width selects the last sample.
        selectAtX(10f, samples, { selected = it }, chart, 500f)
        assertEquals(ElevationSelection(9, 150.0), selected)
        chart.value = IntSize(20, 80)
        // When the chart is only 20 wide, the callback is called with null, clearing the earlier
        // selection.
        selectAtX(10f, samples, { selected = it }, chart, 5f)
        assertNull(selected)
    }

    // Failed variants are dropped in input order; all failing reports no route; a missing
    // destination is refused except for a round trip.
    @Test fun routeVariantsAndCalculation() = runBlocking {
        // The backend is stopped in finally so a failed assertion does not leave it running for
        // other tests.
        val backend = BackendStandIn.start()
        try {
            val api = TalsaNoApiClient(backend.baseUrl, debug = true).api
            val context = ApplicationProvider.getApplicationContext<Context>()
            val start = mutableStateOf<PlannerWaypoint?>(PlannerWaypoint("a", "Hbf", GeoPoint(47.9977, 7.8421)))
            val destination = mutableStateOf<PlannerWaypoint?>(PlannerWaypoint("b", "Münster", GeoPoint(47.9955, 7.8526)))
            // The ordered waypoints are derived from start and destination, so clearing the
            // destination later shrinks the list to one.
            val ordered = derivedStateOf { listOfNotNull(start.value, destination.value) }
            val routeType = mutableStateOf(ROUTE_TYPE_NORMAL)
            val km = mutableFloatStateOf(10f)
            fun variant(id: String, profile: String) = RouteVariant(id, id, profile, "recommended", "mixed")
            // The variant with the unknown profile fails and is dropped; the other two keep their
            // input order.
            val routes = calculateRouteVariants(
                listOf(variant("eins", "cycling-regular"), variant("kaputt", "einrad"), variant("drei", "cycling-road")),
                api, context, ordered, routeType, start, km,
            )
            assertEquals(listOf("eins", "drei"), routes.map { it.label })

            val error = mutableStateOf<String?>(null)
            val alternatives = mutableStateOf(emptyList<PlannedRoute>())
            // With that profile, every variant fails, so calculateRoutes sets the no-route error
            // and leaves no alternatives.
            val profile = mutableStateOf("einrad")
            // coroutineScope passes this scope to calculateRoutes and returns only after the work
            // it launched is done, so the assertions see the final state.
            suspend fun calculate() = kotlinx.coroutines.coroutineScope {
                calculateRoutes(
                    this, routeType, start, destination, mutableStateOf(false), mutableIntStateOf(0), error, profile,
                    mutableStateOf("mixed"), api, context, ordered, km, alternatives, mutableIntStateOf(0),
                )
            }
            calculate()
            assertEquals("Für diese Punkte wurde keine Route gefunden." to 0, error.value to alternatives.value.size)
            destination.value = null
            calculate()
            assertEquals("Bitte Start und Ziel setzen.", error.value)
            // A round trip needs no destination. With a valid profile it gives three alternatives,
            // each within 500 m of the 10 km target.
            routeType.value = ROUTE_TYPE_ROUND_TRIP
            profile.value = "cycling-regular"
            calculate()
            assertNull(error.value)
            assertEquals(3, alternatives.value.size)
            assertTrue(alternatives.value.all { it.summary.distance in 9_500.0..10_500.0 && it.routeType == ROUTE_TYPE_ROUND_TRIP })
        } finally {
            // Stopping the backend frees its port for the next test that starts one.
            backend.stop()
        }
    }
}
