package net.talsano.feature.planner

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Instant
import net.talsano.app.v2.AppTest
import net.talsano.backend.d
import net.talsano.backend.l
import net.talsano.backend.list
import net.talsano.backend.s
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.RouteSummary
import net.talsano.core.network.AuthSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.maplibre.android.maps.MapView

class NavigationJobsTest : AppTest() {
    private val app get() = rule.activity.application
    private var service: ServiceController<NavigationRecordingService>? = null
    private var startId = 0
    private var clock = System.currentTimeMillis()

    @Before fun freshRide() {
        NavigationRecordingRepository.clear(app)
        NavigationGuidanceSession.clear(app)
    }

    private fun click(text: String) =
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun openPlanner() = rule.onNode(hasText("Planen") and isSelectable()).performClick()
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun signIn() {
        val member = backend.users.first { it.email == "anna@talsano.test" }
        backend.accessTokens["nav-test"] = member.id to Instant.now().plusSeconds(3_600)
        AuthSession(app).save("nav-test", null)
    }

    /** Hands the intents the app sent to the recording service over to one running service, as Android would. */
    private fun deliver(intent: Intent) {
        service = (service ?: Robolectric.buildService(NavigationRecordingService::class.java).create())
            .withIntent(intent).startCommand(0, ++startId)
        rule.waitForIdle()
    }

    private fun runService() {
        rule.waitForIdle()
        generateSequence { shadowOf(app).nextStartedService }.toList().forEach(::deliver)
    }

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        clock += 5_000
        latitude = lat
        longitude = lng
        accuracy = 5f
        time = clock
        elapsedRealtimeNanos = clock * 1_000_000
    }

    private fun feed(lat: Double, lng: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(lat, lng))
        rule.waitForIdle()
    }

    /** A finished ride of about 90 m, kept by the repository as the recording service leaves it. */
    private fun finishedRide() {
        NavigationRecordingRepository.start(app, null, null)
        (0..4).forEach { NavigationRecordingRepository.append(app, fix(47.99, 7.85 + it * 0.0003)) }
        NavigationRecordingRepository.complete(app)
    }

    private fun pick(slot: String, place: String) {
        rule.onNodeWithContentDescription(slot).performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("POI, Ort oder Adresse suchen")).performTextReplacement(place)
        rule.onNodeWithContentDescription("Suchen").performClick()
        val result = hasText(place) and hasClickAction() and !hasSetTextAction()
        waitUntil { rule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(result).onFirst().performScrollTo().performClick()
    }

    // A calculated route is navigated from live positions: the start asks for location through the
    // launcher, the upcoming maneuver and its distance follow the fixes, progress is saved, audio toggles,
    // and stopping ends the session.
    @Test fun navigationFollowsLivePositions() {
        openPlanner()
        pick("Startpunkt", "Freiburg Hauptbahnhof")
        pick("Zielpunkt", "Münsterplatz")
        click("Route berechnen")
        waitFor("Navigation starten")
        grantLocation()
        click("Navigation starten")
        rule.onNodeWithText("Standort wird gesucht …").assertExists()
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(NavigationRecordingService.EXTRA_NAVIGATION_RIDE, false))

        feed(47.9977, 7.8421)
        rule.onNodeWithText("Route wird verfolgt").assertExists()
        rule.onNodeWithText("Ziel erreicht").assertExists()
        feed(47.9966, 7.84735)
        val progress = NavigationGuidanceSession.loadRecovery(app)!!.progressMeters
        assertTrue("progress $progress", progress in 350.0..520.0)
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.waitForIdle()
        val spoken = voice.spokenTextList
        assertTrue(spoken.toString(), spoken.last().endsWith("Ziel erreicht"))

        // Another tab and back: the ride screen comes back with the saved session.
        rule.onNode(hasText("Karte") and isSelectable()).performClick()
        openPlanner()
        waitFor("Route und Fortschritt wurden lokal wiederhergestellt.")
        click("Ton aus")
        rule.onNodeWithText("Ton an").assertExists()
        assertFalse(NavigationGuidanceSession.loadRecovery(app)!!.audioEnabled)
        click("Beenden")
        rule.onNodeWithText("Route planen").assertExists()
        assertNull(NavigationGuidanceSession.loadRecovery(app))
    }

    private fun View.findMap(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findMap() }
    private fun mapStyle() = rule.activity.window.decorView.findMap()?.map?.style?.uri.orEmpty()

    /** Picks the navigation map's theme in the profile's settings sheet (the second row with that word). */
    private fun chooseNavigationMap(mode: String) {
        rule.onNode(hasText("Profil") and isSelectable()).performClick()
        rule.onNodeWithContentDescription("App-Einstellungen öffnen").performClick()
        waitFor("Änderungen werden sofort gespeichert")
        rule.onAllNodesWithText(mode)[1].performScrollTo().performClick()
    }

    // The open-navigation request brings back a saved session with its progress, on a map in
    // the chosen theme; coming back to the planner tab brings it back again.
    @Test fun reopeningRecoversSavedSession() {
        chooseNavigationMap("Dunkel")
        val line = (0..20).map { GeoPoint(48.0, 7.8 + it * 0.000671) }
        val route = PlannedRoute("r1", "Dreisamrunde", "cycling-regular", "balanced", "recommended", line, emptyList(), RouteSummary(), emptyList(), emptyList())
        NavigationGuidanceSession.save(app, route)
        NavigationGuidanceSession.updateProgress(app, routeCumulativeDistances(line).last() - 700.0, true)
        // The same launch intent with the request, so the scenario still knows the activity.
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(rule.activity.intent).putExtra("net.talsano.extra.OPEN_ACTIVE_NAVIGATION", true))
        waitFor("Route und Fortschritt wurden lokal wiederhergestellt.")
        rule.onNodeWithText("Dreisamrunde").assertExists()
        rule.onNodeWithText("700 m").assertExists()
        waitUntil { mapStyle().endsWith("/styles/dark") }
        chooseNavigationMap("Hell")
        openPlanner()
        waitUntil { mapStyle().endsWith("/styles/positron") }
        rule.onNodeWithText("Dreisamrunde").assertExists()
    }

    // A recording on its own runs through the service (pause from its notification, resume and stop
    // from the screen), then the save dialog stores it on the server.
    @Test fun recordingRunsThroughServiceAndIsSaved() {
        signIn()
        grantLocation()
        openPlanner()
        click("Aufzeichnung starten")
        runService()
        rule.onNodeWithText("Tour wird aufgezeichnet").assertExists()
        (0..3).forEach { feed(47.99, 7.85 + it * 0.0003) }
        val pause = shadowOf(service!!.get()).lastForegroundNotification.actions.first { it.title == "Pause" }
        deliver(shadowOf(pause.actionIntent).savedIntent)
        rule.onNodeWithText("Aufzeichnung pausiert").assertExists()
        click("Fortsetzen")
        runService()
        feed(47.99, 7.8512)
        click("Beenden")
        runService()

        rule.onNode(hasSetTextAction()).performTextReplacement("Feierabendrunde")
        click("Speichern")
        waitFor("Aufzeichnung gespeichert.")
        val saved = backend.recordings.single { it.s("name") == "Feierabendrunde" }
        assertEquals(0.067, saved.d("distance_km")!!, 0.01)
        assertEquals(5, saved.list("points").size)
    }

    // A saved recording becomes a tour.
    @Test fun savedRecordingBecomesTour() {
        signIn()
        finishedRide()
        openPlanner()
        click("Aufzeichnung speichern")
        rule.onNode(hasSetTextAction()).performTextReplacement("Am Rhein")
        click("Speichern")
        waitFor("Als Tour speichern")
        click("Als Tour speichern")
        waitFor("Die Aufzeichnung wurde als gefahrene Tour gespeichert.")
        val recording = backend.recordings.single { it.s("name") == "Am Rhein" }
        assertEquals("Am Rhein", backend.routes.single { it.l("recording_id") == recording.l("id") }.s("name"))
    }

    // The finished ride's story image goes to the share chooser.
    @Test fun rideStoryIsShared() {
        finishedRide()
        openPlanner()
        click("Story teilen")
        waitUntil(60_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Deine Fahrt mit talsaNo · 89 m · "))
    }
}
