package net.talsano.feature.news

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import net.talsano.app.v2.AppTest
import net.talsano.backend.l
import net.talsano.backend.s
import net.talsano.feature.community.signInAs
import org.junit.Assert.assertTrue
import org.junit.Test

class NewsJobsTest : AppTest() {
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    private fun waitFor(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = waitUntil { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    // The blog list, newest post first, that post opened by its slug, and back.
    @Test fun blog() {
        tab("News")
        waitFor("Die Kaiserstuhl-Runde mit dem E-Bike")
        waitFor("58 Kilometer durch Weinberge")
        click("Beitrag lesen")
        waitFor("Start ist am Marktplatz in Breisach.")
        click("Zurück")
        waitFor("58 Kilometer durch Weinberge")
    }

    // Signed out only the public messages; signed in also the personal ones, with the unread
    // count, all marked read.
    @Test fun notifications() {
        tab("News")
        tab("Benachrichtigungen")
        waitFor("Neue Ladestationen am Kaiserstuhl")
        waitFor("Persönliche Community-Benachrichtigungen erscheinen nach der Anmeldung.")

        signInAs("anna@talsano.test")
        tab("Community")
        tab("News")
        tab("Benachrichtigungen")
        waitFor("Willkommen bei talsaNo, Anna Berger!")
        waitFor("1 ungelesen")
        click("Alle gelesen")
        gone("1 ungelesen")
        assertTrue(backend.notifications.filter { it.l("user_id") == 1L }.all { it.s("read_at") != null })
    }
}
