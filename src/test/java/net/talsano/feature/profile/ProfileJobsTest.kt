/*
 * Exercises the profile tab end to end. It covers sign-in with and without two-factor codes,
 * registration, 2FA setup, saved and bookmarked tours, recordings with their story image, and the
 * settings sheet. Each test seeds the backend's in-memory users, routes, bookmarks and recordings,
 * then drives the Compose UI by visible text. It then checks both the screen and the backend's
 * lists, for example that a saved edit or deletion arrived there. The helpers wait for enabled
 * buttons, texts and started activities. Story sharing is captured from the chooser intent
 * Robolectric records.
 */
package net.talsano.feature.profile

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import net.talsano.app.v2.AppTest
import net.talsano.backend.BackendStandIn
import net.talsano.backend.obj
import net.talsano.backend.s
import net.talsano.core.network.AuthSession
import net.talsano.core.ui.AppAppearancePreferences
import net.talsano.core.ui.AppLanguageMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.MapCachePreferences
import net.talsano.core.ui.NavigationDisplayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs on AppTest, which supplies the rule for the activity and the backend these tests seed and
 * inspect.
 */
class ProfileJobsTest : AppTest() {
    /**
     * Every test starts signed out, so a session kept by an earlier test cannot skip the sign-in
     * steps.
     */
    @Before fun signedOut() {
        AuthSession(rule.activity).clear()
        // FileProvider caches its roots statically, so they would point into an earlier test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Only clickable nodes match, so a label that also appears as plain text is not picked.
     */
    private fun node(text: String) = rule.onNode(hasText(text) and hasClickAction())
    // Waits until the button is enabled: buttons are disabled while a request of the screen runs.
    private fun click(node: SemanticsNodeInteraction) {
        // Polls until assertIsEnabled stops throwing, then scrolls and clicks.
        waitUntil { runCatching { node.assertIsEnabled() }.isSuccess }
        node.performScrollTo().performClick()
    }
    private fun click(text: String) = click(node(text))
    /**
     * Restricts the match to nodes inside a dialog, so a dialog's Löschen or Speichern is hit
     * rather than the same label on the card behind it.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * Text fields show their label as text, so a field is found by label plus a set-text action.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, value: String) = field(label).performScrollTo().performTextReplacement(value)
    private fun waitFor(text: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matching an empty substring selects every node with text. The result is the flat list of all
     * text values on screen.
     */
    private fun texts() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /**
     * Opens the profile tab and submits the form; callers wait for the outcome themselves.
     */
    private fun signIn(email: String, password: String) {
        rule.onNode(hasText("Profil") and isSelectable()).performClick()
        type("E-Mail-Adresse", email)
        type("Passwort", password)
        click("Anmelden")
    }

    /**
     * Reads the member's record from the backend so tests can check server-side effects such as
     * backup codes or a cleared TOTP secret.
     */
    private fun member(email: String) = backend.users.first { it.email == email }

    // For the story image, rendered on a background thread: polls rarely, so frames do not starve it.
    private fun waitLong(condition: () -> Boolean) {
        // Allows up to 180 s, polling every 500 ms, and idles the UI between polls so the screen
        // keeps updating.
        val end = System.currentTimeMillis() + 180_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(500)
            rule.waitForIdle()
        }
    }

    /** Waits for the story chooser that StoryShare.share starts, and takes it. */
    private fun sharedStory(): Intent {
        // Waits until any activity start has been recorded.
        waitLong { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // Takes and removes that start; the chooser carries the actual share intent in
        // EXTRA_INTENT, which is returned.
        return shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    // A wrong password shows the field error; a 2FA account signs in with its TOTP code and
    // without "Angemeldet bleiben" keeps its tokens for this process only; sign out; register, then
    // resend the verification mail.
    @Test fun signInTwoFactorSignOutRegister() {
        // With a wrong password, the test expects the error text on two nodes.
        signIn("anna@talsano.test", "falsch")
        waitUntil { rule.onAllNodesWithText("E-Mail-Adresse oder Passwort ist falsch.").fetchSemanticsNodes().size == 2 }

        type("E-Mail-Adresse", "ben@talsano.test")
        type("Passwort", "Schwarzwald#1")
        // Toggles the only switch on the form; the session is later expected not to be persistent.
        rule.onNode(isToggleable()).performClick()
        click("Anmelden")
        waitFor("Bestätige die Anmeldung mit deinem Authenticator- oder Backup-Code.")
        // Computes the current code from the account's secret, so the test needs no fixed code.
        type("6-stelliger Code oder Backup-Code", BackendStandIn.totp("JBSWY3DPEHPK3PXP"))
        click("Bestätigen")
        waitFor("Ben Schulz")
        val session = AuthSession(rule.activity)
        assertTrue(session.isSignedIn())
        assertFalse(session.isPersistent())

        click("Abmelden")
        waitFor("Du wurdest abgemeldet.")
        assertFalse(session.isSignedIn())

        click("Noch kein Konto? Jetzt registrieren")
        type("Name", "Emil Neu")
        type("E-Mail-Adresse", "emil@talsano.test")
        type("Passwort", "Sattel2024!")
        click("Registrieren")
        waitFor("Prüfe dein Postfach")
        click("Bestätigungslink erneut senden")
        waitFor("Wir haben dir einen neuen Bestätigungslink geschickt.")
        // Two mails are expected: the one from registration and the one that was resent.
        assertEquals(2, backend.mails.count { it.to == "emil@talsano.test" })
    }

    // Set up 2FA with the code computed from the shown key, get backup codes, disable it again.
    @Test fun twoFactorSetupEnableDisable() {
        // Adds a fresh member without 2FA, so setup starts from the disabled state.
        backend.addMember(901, "Dora Test", "dora@talsano.test", "Lenker2024!", "user")
        signIn("dora@talsano.test", "Lenker2024!")
        waitFor("2FA ist noch nicht aktiviert")
        click("Authenticator verbinden")
        waitFor("Manueller Schlüssel")
        // Finds the manual key by its base32 groups of up to four characters. The spaces are
        // removed before computing the code.
        val key = texts().first { it.matches(Regex("[A-Z2-7]{4}( [A-Z2-7]{1,4})+")) }
        type("6-stelliger Code oder Backup-Code", BackendStandIn.totp(key.replace(" ", "")))
        click("2FA aktivieren")
        waitFor("Backup-Codes sichern")
        waitFor("Zwei-Faktor-Authentifizierung aktiv")
        // Enabling 2FA must give the member ten backup codes on the backend.
        assertEquals(10, member("dora@talsano.test").backupCodes.size)

        click("2FA deaktivieren")
        // Disabling accepts a backup code in place of an authenticator code, together with the
        // password.
        type("6-stelliger Code oder Backup-Code", member("dora@talsano.test").backupCodes.first())
        type("Passwort", "Lenker2024!")
        click("Bestätigen")
        waitFor("2FA wurde deaktiviert.")
        waitFor("2FA ist noch nicht aktiviert")
        // After disabling, the backend must hold no TOTP secret for the member.
        assertEquals(null, member("dora@talsano.test").totpSecret)
    }

    // Own and bookmarked tours: details with story, edit, bookmark, delete, navigate.
    @Test fun savedTours() {
        val anna = member("anna@talsano.test").id
        val points = listOf(obj("lat" to 47.99, "lng" to 7.84, "elevation" to 250.0), obj("lat" to 48.01, "lng" to 7.87, "elevation" to 270.0))
        // Tour 501 is private and belongs to the signed-in member; tour 502 is public, belongs to
        // another user, and is bookmarked by that member.
        backend.routes += obj("id" to 501, "user_id" to anna, "name" to "Rheinrunde", "distance_km" to 3.1, "duration_min" to 12,
            "visibility" to "private", "route_points" to points)
        backend.routes += obj("id" to 502, "user_id" to 2, "name" to "Feldbergtour", "distance_km" to 40.0, "visibility" to "public", "route_points" to points)
        backend.bookmarks += obj("user_id" to anna, "route_id" to 502)
        signIn("anna@talsano.test", "Radweg2024!")
        waitFor("Feldbergtour")

        // The first Details button belongs to the first card.
        click(rule.onAllNodesWithText("Details")[0])
        waitFor("Tourdetails")
        waitFor("Start: ")
        click("Story teilen")
        // The shared story is a PNG.
        assertEquals("image/png", sharedStory().type)
        rule.onNode(hasContentDescription("Zurück")).performScrollTo().performClick()

        click(rule.onAllNodesWithText("Bearbeiten")[0])
        waitFor("Tour bearbeiten")
        field("Name der Tour").performTextReplacement("Rheinrunde am Abend")
        clickInDialog("Speichern")
        // Waits until the backend holds the new name, and then until the dialog has closed.
        waitUntil { backend.routes.first { it.s("id") == "501" }.s("name") == "Rheinrunde am Abend" }
        waitUntil { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

        click("Merken")
        // Bookmarking the own tour raises the number of Nicht mehr merken buttons to three.
        waitUntil { rule.onAllNodesWithText("Nicht mehr merken").fetchSemanticsNodes().size == 3 }
        assertTrue(backend.bookmarks.any { it.s("route_id") == "501" })

        // Deleting needs the confirmation inside the dialog; the backend must then no longer hold
        // tour 501.
        click(rule.onAllNodesWithText("Löschen")[0])
        clickInDialog("Löschen")
        waitUntil { backend.routes.none { it.s("id") == "501" } }

        // Fine location is granted before navigation starts.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last Navigieren button is used, and the planner tab must become selected.
        click(rule.onAllNodesWithText("Navigieren").onLast())
        waitUntil { runCatching { rule.onNode(hasText("Planen") and isSelectable()).assertIsSelected() }.isSuccess }
        waitFor("Ziel erreicht.")
        // The tour's name must still be shown after navigation starts.
        rule.onNode(hasText("Feldbergtour")).assertExists()
    }

    // A recording card: details, "Analyse" with story share and save, "Als Tour speichern".
    @Test fun recordings() {
        val clara = member("clara@talsano.test").id
        // The recording has two points, so the analysis is expected to show 2.
        backend.recordings += obj("id" to 601, "user_id" to clara, "client_uuid" to "rec-1", "name" to "Morgenrunde",
            "started_at" to "2024-05-01T07:00:00Z", "ended_at" to "2024-05-01T08:00:00Z", "total_duration_sec" to 3600,
            "moving_duration_sec" to 3300, "distance_km" to 21.4, "avg_speed_kmh" to 23.3, "elevation_gain" to 120, "point_count" to 2,
            "points" to listOf(obj("lat" to 47.99, "lng" to 7.84, "elevation" to 250.0), obj("lat" to 48.0, "lng" to 7.86, "elevation" to 262.0)))
        signIn("clara@talsano.test", "Kaiserstuhl!9")
        waitFor("Morgenrunde")

        click("View details")
        // The card's details show the raw end timestamp.
        waitFor("2024-05-01T08:00:00Z")
        click("Analyse")
        waitFor("Aufzeichnungsdetails")
        waitFor("GPS-Punkte")
        // Looks for an exact text of 2 among all texts, which is the point count.
        waitUntil { texts().contains("2") }
        clickInDialog("Story teilen")
        assertEquals("image/png", sharedStory().type)
        // Robolectric has no MediaStore provider; its plain output stream takes the image.
        System.setProperty("robolectric.useLegacyContentProviderOpenOutputStream", "true")
        clickInDialog("Story speichern")
        waitLong { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ergebnisbild wurde unter Bilder/talsaNo gespeichert.", ShadowToast.getTextOfLatestToast())
        // Exactly one MediaStore insert must have happened, with a relative path under
        // Pictures/talsaNo.
        val row = shadowOf(rule.activity.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/talsaNo", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        clickInDialog("Schließen")

        click("Als Tour speichern")
        clickInDialog("Speichern")
        waitFor("Als Tour gespeichert")
        // Saving as a tour creates a route that refers to recording 601, named after the
        // recording. The recording then gets a route_id.
        val route = backend.routes.first { it.s("recording_id") == "601" }
        assertEquals("Morgenrunde", route.s("name"))
        assertNotNull(backend.recordings.first().s("route_id"))
    }

    // The settings sheet stores each choice; the map cache is limited and cleared with a notice.
    @Test fun settingsSheet() {
        rule.onNode(hasText("Profil") and isSelectable()).performClick()
        rule.onNode(hasContentDescription("App-Einstellungen öffnen")).performClick()
        waitFor("Änderungen werden sofort gespeichert")
        // Several nodes read Dunkel, so the first one is clicked.
        rule.onAllNodesWithText("Dunkel")[0].performScrollTo().performClick()
        click("Groß")
        click("Immer an")
        click("512 MB")
        // Clearing the cache must show its notice before the language changes.
        click("Leeren")
        waitFor("Zwischengespeicherte Kartenteile wurden gelöscht.")
        click("English")
        // After switching to English, the tab labels are in English.
        listOf("Map", "Plan", "Profile").forEach { rule.onNode(hasText(it) and isSelectable()).assertExists() }
        val preferences = AppAppearancePreferences(rule.activity)
        // Idles before reading the stored preferences, so writes made by the last clicks have
        // settled.
        rule.waitForIdle()
        assertEquals(AppThemeMode.DARK, preferences.themeMode())
        assertEquals(AppUiSize.LARGE, preferences.uiSize())
        assertEquals(NavigationDisplayMode.ALWAYS_ON, preferences.navigationDisplayMode())
        assertEquals(AppLanguageMode.ENGLISH, preferences.languageMode())
        assertEquals(512, MapCachePreferences(rule.activity).limitMb())
    }
}
