/*
 * Checks three parts of sign-in handling: how toApiFailure turns HTTP and IO errors into form
 * texts, how AuthSession stores tokens depending on the persistent flag, and how the API client
 * recovers from a 401. The last test runs against a BackendStandIn server on loopback, so the
 * client's refresh path really sends and receives token pairs.
 */
package net.talsano.feature.profile

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import net.talsano.backend.BackendStandIn
import net.talsano.core.model.AuthLoginRequest
import net.talsano.core.network.AuthSession
import net.talsano.core.network.TalsaNoApiClient
import net.talsano.core.network.toApiFailure
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    /**
     * Every error here is a 422, so these cases differ only in the body that toApiFailure has to
     * parse.
     */
    private fun http(body: String) = HttpException(Response.error<Any>(422, body.toResponseBody()))

    // The server's error bodies become the texts and field errors the auth forms show.
    @Test fun apiFailureFromErrorBodies() {
        // Expected: the message is trimmed, only the first entry of an error array is kept, a
        // plain string is taken as it is, and a field with an empty array disappears.
        val failure = http("""{"message":" Falsch ","errors":{"email":["Erste","Zweite"],"password":"Zu kurz","name":[]}}""").toApiFailure("fb")
        assertEquals("Falsch", failure.message)
        assertEquals(mapOf("email" to "Erste", "password" to "Zu kurz"), failure.fieldErrors)

        val verify = http("""{"message":"Bestätigen","data":{"requires_email_verification":true,"can_resend_verification":true,"email":"a@b.de"}}""")
            .toApiFailure("fb")
        assertTrue(verify.requiresEmailVerification && verify.canResendVerification)
        assertEquals("a@b.de", verify.email)

        assertEquals("fb", http("").toApiFailure("fb").message)
        assertEquals("fb", http("<html>").toApiFailure("fb").message)
        // A null flag inside data makes the whole body count as unreadable, so even the message
        // "X" is dropped for the fallback.
        assertEquals("fb", http("""{"message":"X","data":{"requires_email_verification":null}}""").toApiFailure("fb").message)
        assertEquals("offline", IOException("offline").toApiFailure("fb").message)
        // An exception message that is only blank falls back too, while "offline" above is passed
        // through.
        assertEquals("fb", IOException(" ").toApiFailure("fb").message)
    }

    // "Angemeldet bleiben" stores the tokens; without it they live in memory only, and either save
    // drops what the other mode kept.
    @Test fun authSessionPersistentAndSessionTokens() {
        // The Robolectric runner supplies this context, which AuthSession needs for its
        // SharedPreferences.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val session = AuthSession(context)
        session.save("a1", "r1", persistent = true)
        assertTrue(session.isPersistent())
        // The file name and key are read directly, so renaming either in AuthSession breaks this
        // test; 0 is the private mode.
        val prefs = context.getSharedPreferences("talsano_auth_v2", 0)
        assertEquals("a1", prefs.getString("access_token", null))

        session.save("a2", "r2", persistent = false)
        assertFalse(session.isPersistent())
        assertNull(prefs.getString("access_token", null))
        // A fresh AuthSession still sees the memory-only pair, so those tokens must be shared
        // between instances and not held per object.
        assertEquals("a2", AuthSession(context).accessToken())
        assertEquals("r2", AuthSession(context).refreshToken())

        session.clear()
        assertFalse(AuthSession(context).isSignedIn())
    }

    // A 401 refreshes once with the refresh token, saves the new pair and repeats the call; a
    // refresh the server refuses hands the 401 back.
    @Test fun unauthorizedCallRefreshesTokens() = runBlocking {
        val backend = BackendStandIn.start()
        try {
            var access: String? = null
            var refresh: String? = null
            // The three lambdas let the client read and replace the local token pair, and that is
            // how a refreshed pair becomes visible to the assertions.
            val api = TalsaNoApiClient(backend.baseUrl, { access }, { refresh }, { a, r -> access = a; refresh = r }, debug = true).api
            val tokens = api.login(AuthLoginRequest("anna@talsano.test", "Radweg2024!")).data!!
            access = tokens.token
            refresh = tokens.refresh_token

            backend.expireAccessTokens()
            assertEquals("Anna Berger", api.profile().data?.name)
            // The refresh route removes the refresh token it was given and issues a new pair, so
            // both values must have changed.
            assertNotEquals(tokens.token, access)
            assertNotEquals(tokens.refresh_token, refresh)

            backend.expireAccessTokens()
            refresh = "unknown"
            val error = runCatching { api.profile() }.exceptionOrNull()
            assertEquals(401, (error as HttpException).code())
        } finally {
            // Stopping in finally shuts down the server and its threads even when an assertion
            // fails.
            backend.stop()
        }
    }
}
