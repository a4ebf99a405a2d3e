/*
 * Clicks each selectable bottom-bar item in turn and checks that it becomes selected.
 */
package net.talsano.app.v2

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import org.junit.Test

class ShellTest : AppTest() {
    // Past the splash, the bottom bar switches between the five destinations.
    @Test fun bottomBarSwitchesDestinations() {
        // "Karte" comes last, so the loop also switches back to the map from another tab.
        listOf("Planen", "Community", "News", "Profil", "Karte").forEach { label ->
            rule.onNode(hasText(label) and isSelectable()).performClick()
            rule.onNode(hasText(label) and isSelectable()).assertIsSelected()
        }
    }
}
