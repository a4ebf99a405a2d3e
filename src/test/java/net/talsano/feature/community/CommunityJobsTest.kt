package net.talsano.feature.community

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import net.talsano.app.v2.AppTest
import net.talsano.backend.l
import net.talsano.backend.now
import net.talsano.backend.obj
import net.talsano.backend.s
import net.talsano.core.network.AuthSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signs in as a seed member by handing the app a token the stand-in knows (the sign-in itself is the profile's job). */
internal fun AppTest.signInAs(email: String) {
    // first throws when no seed member has that address.
    val member = AppTest.backend.users.first { it.email == email }
    // The token is valid for one hour and maps to the member's id, so requests with it act as that
    // member.
    AppTest.backend.accessTokens["token-${member.id}"] = member.id to Instant.now().plusSeconds(3_600)
    AuthSession(rule.activity).save("token-${member.id}", null)
}

// A phone-sized screen, so a post with its composer fits without scrolling.
@Config(qualifiers = "de-w411dp-h891dp")
class CommunityJobsTest : AppTest() {
    private val anna = "anna@talsano.test"
    private val clara = "clara@talsano.test"

    // One stand-in serves the whole class: each test starts without community content.
    @Before fun fresh() = listOf(backend.posts, backend.comments, backend.friendships, backend.liveLocations, backend.routes).forEach { it.clear() }

    /**
     * onNode needs exactly one match, so the label must be unique among selectable nodes.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Takes the first clickable node with that exact text, because some labels occur more than
     * once.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Substring matching, so a text that is part of a longer line also counts.
     */
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The planner is recognised by its bottom-bar tab becoming selected.
     */
    private fun plannerOpened() = waitUntil { rule.onAllNodes(hasText("Planen") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Signs in before opening the tab, so the community screen loads as that member.
     */
    private fun openCommunity(email: String) {
        signInAs(email)
        tab("Community")
    }

    /** A public tour of Clara's (and a post by her), straight into the stand-in's state. */
    private fun claraTour(withPost: Boolean = false) {
        // Fixed ids, so the test can assert them later. user_id 3 is the member the tests treat as
        // the tour owner.
        backend.routes += obj(
            "id" to 900L, "user_id" to 3L, "name" to "Kaiserstuhl-Runde", "visibility" to "public", "distance_km" to 14.2,
            "route_points" to listOf(mapOf("lat" to 48.029, "lng" to 7.58), mapOf("lat" to 48.142, "lng" to 7.702)),
        )
        if (withPost) backend.posts += obj("id" to 950L, "user_id" to 3L, "content" to "Wer fährt mit?", "visibility" to "public", "created_at" to now())
    }

    // Clara posts with her tour and POI attached, makes it friends-only, filters the feed, opens
    // the tour (navigation) and the POI (planner), then deletes the post.
    @Test fun feed() {
        claraTour()
        openCommunity(clara)
        click("Neuer Community-Beitrag")
        type("Was möchtest du teilen?", "Samstag zum Kaiserstuhl")
        // Waits for the attachable POIs to load before choosing the tour and the POI.
        waitFor("Aussicht Schauinsland")
        click("Kaiserstuhl-Runde")
        click("Aussicht Schauinsland")
        click("Teilen")
        waitFor("Beitrag wurde veröffentlicht.")
        waitFor("Samstag zum Kaiserstuhl")
        val post = backend.posts.single()
        // The stored post must carry both attachments: the tour id 900 and the chosen POI's
        // station id.
        assertEquals(listOf(900L, 103L), listOf(post.l("route_id"), post.l("station_id")))

        rule.onAllNodes(hasText("Nur Freunde") and hasClickAction()).onLast().performClick()
        waitUntil { post.s("visibility") == "friends" }
        type("Mitglieder, Ort oder Bio suchen", "Titisee")
        // A search term that is not in the post filters the feed down to its empty state. Clearing
        // the term brings the post back.
        waitFor("Noch ist es ruhig")
        type("Mitglieder, Ort oder Bio suchen", "")
        waitFor("Samstag zum Kaiserstuhl")

        // Starting the attached tour switches to the planner.
        click("Route starten")
        plannerOpened()
        tab("Community")
        // Back on Community, the POI action also opens the planner, with the POI shown there.
        waitFor("Route zu diesem POI planen")
        click("Route zu diesem POI planen")
        plannerOpened()
        waitFor("Aussicht Schauinsland")

        tab("Community")
        waitFor("Beitrag löschen")
        click("Beitrag löschen")
        waitFor("Beitrag wurde gelöscht.")
        assertTrue(backend.posts.isEmpty())
    }

    // Anna comments on Clara's post, edits and deletes her comment.
    @Test fun comments() {
        claraTour(withPost = true)
        openCommunity(anna)
        waitFor("Wer fährt mit?")
        // The counts line is the control that opens the comments.
        click("0 Reaktionen · 0 Kommentare")
        waitFor("Noch keine Kommentare. Starte die Unterhaltung!")
        type("Kommentar schreiben …", "Ich bin dabei")
        click("Senden")
        waitFor("Bearbeiten")
        click("Bearbeiten")
        type("Kommentar bearbeiten", "Ich bin um 10 dabei")
        click("Speichern")
        waitUntil { backend.comments.single().s("body") == "Ich bin um 10 dabei" }
        waitFor("Kommentar schreiben …")
        click("Löschen")
        waitFor("Noch keine Kommentare. Starte die Unterhaltung!")
        assertTrue(backend.comments.isEmpty())
        // Going back shows the feed again with the count at zero after the delete.
        click("Zurück")
        waitFor("0 Reaktionen · 0 Kommentare")
    }

    // Anna asks Clara for friendship; Clara accepts and then removes it again.
    @Test fun membersAndFriends() {
        openCommunity(anna)
        tab("Mitglieder")
        type("Mitglieder, Ort oder Bio suchen", "Clara")
        // Waits until the search has filtered out the other member before clicking "Freund
        // hinzufügen".
        waitUntil { rule.onAllNodesWithText("Ben Schulz").fetchSemanticsNodes().isEmpty() }
        click("Freund hinzufügen")
        waitFor("Freundschaftsanfrage gesendet.")
        waitFor("Anfrage zurückziehen")

        // Leaves Community first, so that tab() after the second sign-in opens the community
        // screen again as the other member.
        tab("News")
        openCommunity(clara)
        tab("Freunde")
        waitFor("Anna Berger")
        click("Annehmen")
        waitFor("Freundschaftsanfrage angenommen.")
        assertEquals("accepted", backend.friendships.single().s("status"))
        waitFor("Entfernen")
        click("Entfernen")
        waitFor("Freundschaft oder Anfrage entfernt.")
        assertTrue(backend.friendships.isEmpty())
    }

    // Anna opens Clara's profile: her posts, tours (navigation) and POIs.
    @Test fun memberProfile() {
        claraTour(withPost = true)
        openCommunity(anna)
        waitFor("Wer fährt mit?")
        // Tapping the author's name opens that member's profile, with bio, posts, POIs and tours.
        click("Clara Wolf")
        waitFor("Pflegt die Ladestationen am Kaiserstuhl.")
        waitFor("Wer fährt mit?")
        tab("POIs")
        waitFor("Naturcamping Kaiserstuhl")
        tab("Touren")
        waitFor("Kaiserstuhl-Runde")
        click("Route starten")
        plannerOpened()
    }

    // Anna shares her position publicly with a meeting point, the stand-in keeps it, then she stops.
    @Test fun liveMap() {
        // Location permission is granted up front so that sharing can start without a prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openCommunity(anna)
        tab("Live-Karte")
        click("Live-Standort freigeben")
        // The last "Öffentlich" match is the visibility chip in the share form.
        rule.onAllNodes(hasText("Öffentlich") and hasClickAction()).onLast().performClick()
        type("Optionaler Treffpunkt-Status", "Am Münster")
        click("Standort freigeben")
        waitFor("Live-Standort ist aktiv")
        waitFor("Live-Standort aktiv: Nur dein aktueller Punkt")
        // A simulated GPS fix gives the live share a position to send.
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.9955; longitude = 7.8526; time = System.currentTimeMillis() },
        )
        rule.waitForIdle()
        waitUntil { backend.liveLocations.isNotEmpty() }
        val live = backend.liveLocations.single()
        // s() reads fields as strings, which is why the latitude is compared as text.
        assertEquals(listOf("public", "Am Münster", "47.9955"), listOf(live.s("visibility"), live.s("location_name"), live.s("latitude")))
        waitFor("Öffentlich sichtbar · keine Verlaufsspeicherung")
        waitFor("Mein Standort")

        click("Freigabe beenden")
        click("Beenden")
        waitUntil { backend.liveLocations.isEmpty() }
        waitFor("Live-Standort freigeben")
        // It must also clear the locally saved share state.
        assertFalse(CommunityLiveSharePreferences(rule.activity).isActive())
    }
}
