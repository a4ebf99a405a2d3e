/*
 * Checks three community helpers under Robolectric: which message a failed request shows, how a
 * server timestamp becomes a German relative label, and how the live-share preferences store
 * visibility and judge activity. Each test builds its input directly and compares exact German
 * strings. The preferences test runs its saves in order, because each assertion reads the state
 * the previous save left.
 */
package net.talsano.feature.community

import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

/**
 * Robolectric supplies the application context that CommunityLiveSharePreferences needs.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityRulesTest {
    /**
     * Wraps the given body in a 422 HttpException, so communityMessage gets a server body to read.
     */
    private fun httpError(body: String) = HttpException(Response.error<Any>(422, body.toResponseBody("application/json".toMediaType())))

    // The server's message wins; an empty or unreadable body and a message-less error fall back.
    @Test fun communityMessage() {
        val fallback = "Beitrag konnte nicht gelöscht werden."
        assertEquals("Dazu fehlt dir die Berechtigung.", httpError("""{"success":false,"message":"Dazu fehlt dir die Berechtigung."}""").communityMessage(fallback))
        assertEquals(fallback, httpError("").communityMessage(fallback))
        assertEquals(fallback, httpError("<html>").communityMessage(fallback))
        assertEquals("timeout", communityMessage(IOException("timeout"), fallback))
        assertEquals(fallback, communityMessage(IllegalStateException(), fallback))
    }

    @Test fun relativeCommunityTime() {
        // now is read once so every ago offset is exact; the extra seconds, as in 5 * 60 + 10 =
        // 310 s still showing 5 minutes, keep each case off a unit boundary.
        val now = Instant.now()
        fun ago(seconds: Long) = relativeCommunityTime(now.minusSeconds(seconds).toString())
        assertEquals(listOf("kürzlich", "kürzlich"), listOf(relativeCommunityTime(null), relativeCommunityTime("gestern")))
        assertEquals("gerade eben", ago(20))
        // A negative offset is a time five minutes in the future, which is still labelled "gerade
        // eben".
        assertEquals("gerade eben", ago(-300))
        assertEquals("vor 5 Min.", ago(5 * 60 + 10))
        assertEquals("vor 3 Std.", ago(3 * 3600 + 60))
        // 30 * 3600 s is 1.25 days, which takes the singular "vor 1 Tag".
        assertEquals("vor 1 Tag", ago(30 * 3600))
        assertEquals("vor 3 Tagen", ago(3 * 86400 + 60))
        val old = now.minusSeconds(10 * 86400)
        assertEquals(DateTimeFormatter.ofPattern("dd.MM.yyyy").format(old.atZone(ZoneId.systemDefault())), relativeCommunityTime(old.toString()))
        // Server times without offset are local times, with a space or a T.
        val local = LocalDateTime.now().minusMinutes(7).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        assertEquals("vor 7 Min.", relativeCommunityTime(local))
    }

    // Sharing counts only while the heartbeat is under 90 s old; any visibility but "public" is "friends".
    @Test fun liveShareHeartbeatAndVisibility() {
        val prefs = CommunityLiveSharePreferences(RuntimeEnvironment.getApplication())
        assertEquals("friends", prefs.visibility())
        prefs.save(true, "everyone", "  Am Münster ")
        assertEquals(listOf("friends", "Am Münster"), listOf(prefs.visibility(), prefs.locationName()))
        val now = System.currentTimeMillis()
        // save sets the heartbeat close to now, so 89 s later it is still active and 91 s later it
        // is not.
        assertTrue(prefs.isLikelyActive(now + 89_000))
        assertFalse(prefs.isLikelyActive(now + 91_000))
        prefs.save(true, "public", "")
        assertEquals("public", prefs.visibility())
        prefs.save(false, "public", "")
        // With active false, sharing counts as off even though the heartbeat is fresh.
        assertFalse(prefs.isLikelyActive())
        prefs.save(true, "public", "")
        assertTrue(prefs.isLikelyActive())
        prefs.clearActive()
        assertFalse(prefs.isLikelyActive())
    }
}
