/*
 * Drives the planner tab end to end through the Compose test rule: choosing waypoints from search,
 * computing alternatives and round trips, importing a GPX file, selecting points on the elevation
 * chart, and preparing a tour for offline use. The private helpers do all the work. `tab`,
 * `click`, `tap` and `pick` find nodes by their visible German text or content description.
 * `waitFor` polls until a text fragment appears, because search and routing run asynchronously.
 * `importGpx` completes the document-picker round trip that Robolectric records, so tests that
 * start from an imported track share one fixed five-point track.
 */
package net.talsano.feature.planner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import net.talsano.app.v2.AppTest
import net.talsano.core.network.AuthSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// A phone-sized screen, so all three alternatives are laid out at once.
@Config(qualifiers = "de-w411dp-h891dp")
class PlannerJobsTest : AppTest() {
    /**
     * Clears the stored session so each test starts signed out, then opens the planner tab, which
     * every test here assumes is showing.
     */
    @Before fun openPlanner() {
        AuthSession(rule.activity).clear()
        tab("Planen")
    }

    /**
     * Only selectable nodes match, so a tab is hit rather than a heading or button with the same
     * label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Text fields are excluded so that a field whose content equals the label is never clicked.
     * onFirst takes the first of several matching nodes.
     */
    private fun node(text: String) = rule.onAllNodes(hasText(text) and hasClickAction() and !hasSetTextAction()).onFirst()
    /**
     * Scrolls first, for buttons that may lie below the visible part of a scrolling screen.
     */
    private fun click(text: String) = node(text).performScrollTo().performClick()
    /**
     * Clicks without scrolling, for nodes that are already on screen, such as sign-in and
     * community controls.
     */
    private fun tap(text: String) = node(text).performClick()
    /**
     * Matches substrings and waits up to 20 s by default, because results come back from network
     * calls.
     */
    private fun waitFor(text: String, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a slot's search, searches and takes the first row titled [result]. */
    private fun pick(slot: String, query: String, result: String) {
        // The via-point slot is opened through its add button; start and destination are opened
        // through their content description.
        if (slot == "Zwischenziel") click("Als Zwischenziel hinzufügen")
        else rule.onNode(hasContentDescription(slot) and hasClickAction()).performScrollTo().performClick()
        // There is assumed to be exactly one text field once the search is open; onNode fails if
        // there are none or several.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(query)
        rule.onNode(hasContentDescription("Suchen")).performClick()
        // Any text containing the middle-dot separator is taken as the sign that result rows have
        // loaded.
        waitFor("· ")
        click(result)
        // Lets the chosen result settle into the plan before the next step reads the screen.
        rule.waitForIdle()
    }

    /** Hands the file to the document picker that "GPX laden" opened. */
    private fun importGpx(name: String, body: String) {
        // The file lives in the activity's cache directory and is handed back as a file URI, so
        // the app reads it as if it had been picked.
        val file = File(rule.activity.cacheDir, name).apply { writeText(body) }
        click("GPX laden")
        // Robolectric records the intent the app started for a result; this takes it and checks it
        // is the open-document picker.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Feeds RESULT_OK with the file URI back to that same request, which triggers the app's
        // import path.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("GPX-Track wurde importiert.")
    }

    /**
     * Wraps the given trkpt elements in a single track segment of a track named Altstadtrunde,
     * which later shows up as the route label.
     */
    private fun gpx(vararg points: String) =
        """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Altstadtrunde</name><trkseg>""" +
            points.joinToString("") { it } + "</trkseg></trk></gpx>"

    // Hauptbahnhof to Münsterplatz in Freiburg, 5 points with a peak in the middle.
    private val freiburg = gpx(
        """<trkpt lat="47.9977" lon="7.8421"><ele>280</ele></trkpt>""",
        """<trkpt lat="47.99715" lon="7.84473"><ele>300</ele></trkpt>""",
        """<trkpt lat="47.9966" lon="7.84735"><ele>350</ele></trkpt>""",
        """<trkpt lat="47.99605" lon="7.84998"><ele>320</ele></trkpt>""",
        """<trkpt lat="47.9955" lon="7.8526"><ele>290</ele></trkpt>""",
    )

    // Start, a via point and the destination come from the search; a POI from a member's
    // profile in the community becomes the destination.
    @Test fun waypointSearchAndPoiHandover() {
        // Sets all three waypoint kinds through search before switching tabs, so the last check
        // can confirm the plan survived the trip through Profil and Community.
        pick("Startpunkt", "Freiburg Hauptbahnhof", "Freiburg Hauptbahnhof")
        pick("Zwischenziel", "Kirchzarten", "Kirchzarten Bahnhof")
        pick("Zielpunkt", "Titisee", "Titisee Seestraße")
        listOf("Freiburg Hauptbahnhof", "Kirchzarten Bahnhof", "Titisee Seestraße").forEach { rule.onNodeWithText(it).assertExists() }

        // Signing in is needed to reach the community members and their POIs.
        tab("Profil")
        rule.onNode(hasSetTextAction() and hasText("E-Mail-Adresse")).performTextReplacement("anna@talsano.test")
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextReplacement("Radweg2024!")
        tap("Anmelden")
        waitFor("Anna Berger")
        tab("Community")
        tap("Mitglieder")
        waitFor("Clara Wolf")
        tap("Clara Wolf")
        waitFor("POIs")
        tap("POIs")
        waitFor("Aussicht Schauinsland")
        // Planning a route to the POI returns to the planner, which is why the test next waits for
        // the Zielpunkt slot.
        click("Route zu diesem POI planen")
        val seedPois = listOf("E-Bike-Ladestation Münsterplatz", "Radservice Kirchzarten", "Aussicht Schauinsland", "Naturcamping Kaiserstuhl")
        waitFor("Zielpunkt")
        // Exactly one of the four known POI names must be visible, meaning only the chosen POI was
        // placed in the plan.
        waitUntil { seedPois.count { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } == 1 }
        // The plan made before the visit to the other tabs is still there.
        listOf("Freiburg Hauptbahnhof", "Kirchzarten Bahnhof").forEach { rule.onNodeWithText(it).assertExists() }
    }

    // Three alternatives with distance, duration and ascent; picking one; a 30 km round trip.
    @Test fun routesAndRoundTrip() {
        pick("Startpunkt", "Freiburg Hauptbahnhof", "Freiburg Hauptbahnhof")
        // With only a start set, computing must refuse with the start-and-destination message
        // instead of routing.
        click("Route berechnen")
        waitFor("Bitte Start und Ziel setzen.")
        pick("Zielpunkt", "Kirchzarten", "Kirchzarten Bahnhof")
        click("Route berechnen")
        waitFor("Alternative Routen")
        listOf("Route wie geplant", "Schnellste Route", "Kürzeste Route").forEach { waitFor(it) }
        // The " Hm" suffix marks ascent figures, so this waits until the alternatives show their
        // elevation gain.
        waitFor(" Hm")
        click("Kürzeste Route")

        // After switching to a round trip, no destination is needed. The test expects three nodes
        // whose text contains 30,0 km.
        click("Rundkurs")
        click("Route berechnen")
        waitUntil { rule.onAllNodesWithText("30,0 km", substring = true).fetchSemanticsNodes().size == 3 }
    }

    // A picked GPX file replaces the plan; its track is the only alternative.
    @Test fun gpxImport() {
        // The import replaces any plan. The track name becomes the label, and its first and last
        // points become Start and Ziel.
        importGpx("altstadt.gpx", freiburg)
        rule.onNodeWithText("Altstadtrunde").assertExists()
        rule.onNodeWithText("Start").assertExists()
        rule.onNodeWithText("Ziel").assertExists()
        // Ascent is 70 Hm, from the climbs 280→300 (20) plus 300→350 (50); the descent from 350 to
        // 290 does not count.
        rule.onNodeWithText("0,8 km · 0 min · 70 Hm").assertExists()
    }

    // Tapping the chart selects the nearest point, dragging follows the finger.
    @Test fun elevationChartSelection() {
        importGpx("altstadt.gpx", freiburg)
        // Range 280–350 m is the lowest and highest of the five elevations; 70 Hm is the ascent.
        rule.onNodeWithText("280–350 m · 70 Hm", substring = true).assertExists()
        // Touching down at the centre and dragging to the right edge must end on the last point,
        // 290 m at km 0,8.
        rule.onNodeWithTag("elevation-chart").performScrollTo().performTouchInput {
            down(center)
            moveTo(centerRight)
            up()
        }
        waitFor("290 m · km 0,8")
        // A plain tap at the centre selects the middle point, the 350 m peak at km 0,4.
        rule.onNodeWithTag("elevation-chart").performTouchInput { down(center); up() }
        waitFor("350 m · km 0,4")
    }

    // Offline preparation keeps the POIs within 2 km of the route and shows the counts and size.
    @Test fun offlinePreparation() {
        importGpx("altstadt.gpx", freiburg)
        click("Tour offline vorbereiten")
        // Five route points are the five imported trkpts; one POI lies within 2 km of the track.
        waitFor("Vorbereitet: 5 Routenpunkte · 0 Hinweise · 1 POIs · ")
        waitFor("Tourdaten wurden lokal für Offline-Navigation vorbereitet.")
        // Exactly one prepared file may exist under offline_tours. Its pois array starts with the
        // POI whose id is 101.
        val file = File(rule.activity.filesDir, "offline_tours").listFiles()!!.single()
        val pois = JSONObject(file.readText()).getJSONArray("pois")
        assertEquals(101, pois.getJSONObject(0).getLong("id"))
        // The size of the prepared data is shown in KB.
        assertTrue(rule.onAllNodesWithText(" KB", substring = true).fetchSemanticsNodes().isNotEmpty())
    }
}
