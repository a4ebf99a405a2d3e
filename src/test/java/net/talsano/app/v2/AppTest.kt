package net.talsano.app.v2

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import net.talsano.backend.BackendStandIn
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Base of the job tests (German texts): a fresh backend stand-in per test class, the app pointed at it, MainActivity
 * started and moved past its splash.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun passSplash() {
        rule.mainClock.advanceTimeBy(2_500)
        rule.waitForIdle()
    }

    /** Waits (in real time, for the stand-in's answers) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs, condition)

    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty(API_BASE_URL_PROPERTY, backend.baseUrl)
            System.setProperty("talsano.radar.url", backend.baseUrl + "radar/weather-maps.json")
            System.setProperty("talsano.geocoder.url", backend.baseUrl + "geocoder")
            System.setProperty("talsano.topo.url", backend.baseUrl + "topo")
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }
}
