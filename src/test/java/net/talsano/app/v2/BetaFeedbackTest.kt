package net.talsano.app.v2

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import net.talsano.core.network.BetaDiagnostics
import net.talsano.core.network.TalsaNoApiClient
import net.talsano.core.ui.MapNetworkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// Native graphics, so the window capture draws real pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BetaFeedbackTest : AppTest() {
    // The button captures the window, the form sends type, summary, section and screenshot.
    @Test fun sendsFeedbackWithScreenshotAndShowsTicket() {
        // Skipping the location prompt lands on the map, which is why the section sent is "map".
        rule.onNodeWithText("Ohne Standort starten").performClick()
        rule.onNodeWithText("Beta-Feedback").performClick()
        rule.onNodeWithText("Was ist passiert?").performTextInput("Karte bleibt leer")
        rule.onNodeWithText("Feedback senden").performClick()
        waitUntil { backend.betaIssues.isNotEmpty() }
        val issue = backend.betaIssues.single()
        val fields = issue["fields"].asJsonObject
        assertEquals("Karte bleibt leer", fields["summary"].asString)
        assertEquals("map", fields["section"].asString)
        // The log itself is the failure message, so a failed check prints what was captured.
        assertTrue(fields["technical_log"].asString, fields["technical_log"].asString.contains("[APP] start"))
        assertTrue(issue["screenshot_bytes"].asInt > 0)
        val ticket = "Ticket #${issue["id"].asLong} ist im talsaNo-Backend angekommen."
        waitUntil { rule.onAllNodesWithText(ticket).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun unreachableServerLeavesTheErrorAndNoTicket() {
        // A client pointed at a local port where no server answers, so every request fails.
        val api = TalsaNoApiClient("http://127.0.0.1:1/", debug = true).api
        val ticket = mutableStateOf<Long?>(null)
        val error = mutableStateOf<String?>(null)
        val sending = mutableStateOf(true)
        // runBlocking waits for the suspend call to finish before the assertions read the states.
        runBlocking {
            submitBetaFeedback(
                null, api, "map", MapNetworkState.OFFLINE, "", mutableStateOf(true), mutableStateOf(BetaIssueType.BUG),
                mutableStateOf("x"), mutableStateOf(""), ticket, error, sending,
            )
        }
        assertNull(ticket.value)
        assertTrue(error.value!!.isNotBlank())
        // sending started as true and must be reset even though the request failed.
        assertFalse(sending.value)
    }

    @Test fun diagnosticsMaskSecretsAndKeepTheNewestLines() {
        BetaDiagnostics.event("AUTH", "login password: geheim1 email=a@b.de Bearer abc Authorization: Bearer xyz9")
        // snapshot(1) returns only the newest line.
        val line = BetaDiagnostics.snapshot(1)
        assertFalse(line.contains("geheim1") || line.contains("a@b.de") || line.contains("abc") || line.contains("xyz9"))
        assertTrue(line.contains("password=<redacted>"))
        // 100 events with 40-character tags and an embedded newline exercise tag truncation, line
        // joining and the line limit.
        repeat(100) { BetaDiagnostics.event("X".repeat(40), "n$it\nnext") }
        val lines = BetaDiagnostics.snapshot(500).lines()
        // At most 80 lines are kept, even though 500 were requested.
        assertEquals(80, lines.size)
        // The newest line comes last, its tag is cut to 32 characters and the newline has become a
        // space.
        assertTrue(lines.last().endsWith("[${"X".repeat(32)}] n99 next"))
    }
}
