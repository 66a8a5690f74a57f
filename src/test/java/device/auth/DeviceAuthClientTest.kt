/*
 * Tests DeviceAuthClient's device sign-in against a StubServer under Robolectric. signIn fetches
 * the server configuration, starts the device flow, expects one Pending poll, posts the user's
 * decision to the stub's approve page and returns the next poll. apiStatus checks a token by
 * calling an API path with a Bearer header. The tests cover approval, refresh near expiry and
 * after revocation, denial, and a server without SSO that leaves the saved server in place.
 */
package device.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import device.auth.DeviceAuthClient.PollResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.StubServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DeviceAuthClientTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own client.
     */
    private val auth = DeviceAuthClient(ApplicationProvider.getApplicationContext<Context>())

    /** Runs the device flow up to the first poll after the stub's approve page answered [action]. */
    private fun signIn(stub: StubServer, action: String, user: String = "anna"): PollResult = runBlocking {
        // A trailing slash is passed here, yet the saved server URL checked later has none.
        auth.fetchServerConfig(stub.baseUrl + "/")
        val session = auth.startDeviceFlow()
        assertEquals(PollResult.Pending, auth.pollForToken(session))
        assertEquals(200, stub.post("/oidc/approve", "user_code" to session.userCode, "username" to user, "action" to action))
        auth.pollForToken(session)
    }

    private fun apiStatus(stub: StubServer, token: String): Int {
        val conn = URL(stub.baseUrl + "/api/channels/groups/").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        // The status code is read before the connection is closed, and 200 means the stub accepted
        // the token.
        return conn.responseCode.also { conn.disconnect() }
    }

    @Test
    fun deviceFlowSignsInAsTheApprovingUserAndServesTheCachedToken() = StubServer().use { stub ->
        assertEquals(PollResult.Success("peterk"), signIn(stub, "approve", user = "peterk"))
        assertEquals(stub.baseUrl, auth.getServerUrl())
        assertEquals("peterk", auth.getUsername())
        assertTrue(auth.hasRefreshToken())
        val token = runBlocking { auth.refreshToken() }!!
        // A second call within the token's lifetime returns the same cached token.
        assertEquals(token, runBlocking { auth.refreshToken() })
        assertEquals(200, apiStatus(stub, token))
    }

    @Test
    fun tokenNearExpiryIsRefreshedAndARevokedRefreshTokenGivesNull() = StubServer("--token-ttl", "20").use { stub ->
        signIn(stub, "approve")
        val first = runBlocking { auth.refreshToken() }!!
        val second = runBlocking { auth.refreshToken() }!!
        // Different tokens show that the second call refreshed instead of returning the cached
        // one.
        assertNotEquals(first, second)
        assertEquals(200, apiStatus(stub, second))
        stub.post("/oidc/revoke", "username" to "anna")
        // After the stub revokes anna's refresh token, refreshToken gives null instead of
        // throwing.
        assertNull(runBlocking { auth.refreshToken() })
    }

    @Test
    fun deniedCodeGivesDeniedAndNoLogin() = StubServer().use { stub ->
        assertEquals(PollResult.Denied, signIn(stub, "deny"))
        assertFalse(auth.hasRefreshToken())
        assertNull(runBlocking { auth.refreshToken() })
    }

    @Test
    fun serverWithoutSsoThrowsAndKeepsTheSavedServer() = StubServer().use { good ->
        StubServer("--no-sso").use { noSso ->
            runBlocking { auth.fetchServerConfig(good.baseUrl) }
            try {
                // The stub started with --no-sso must make fetchServerConfig throw
                // IllegalArgumentException, and any other exception fails the test.
                runBlocking { auth.fetchServerConfig(noSso.baseUrl) }
                fail("no exception for a server without SSO")
            } catch (_: IllegalArgumentException) {
            }
            assertEquals(good.baseUrl, auth.getServerUrl())
            // The issuer stayed too: the device flow still starts at the first server.
            assertTrue(runBlocking { auth.startDeviceFlow() }.verificationUri.startsWith(good.baseUrl))
        }
    }
}
