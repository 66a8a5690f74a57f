/*
 * Checks ChannelRepository against a StubServer started with "--token-ttl 20". Most tests first
 * sign in through the device flow by approving the user code on the stub. They then turn the
 * repository's callback-based refreshAll into a Result and poll for values the repository fills in
 * later, such as favourites, output profiles and the guide. All repositories share the application
 * context, so a second repository built in the same test sees what the first one cached. The stub
 * is closed after each test.
 */
package app.bundesliga

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import device.auth.DeviceAuthClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val auth = DeviceAuthClient(context)
    /**
     * JUnit builds a new test instance for each test, so every test gets its own stub process;
     * stopStub closes it afterwards.
     */
    private val stub = StubServer("--token-ttl", "20")

    @After
    fun stopStub() = stub.close()

    /**
     * The order is required: the server config must be fetched before a device flow can start, and
     * the approval must reach the stub before pollForToken, or polling has nothing to collect.
     */
    private fun signIn() = runBlocking {
        auth.fetchServerConfig(stub.baseUrl)
        val session = auth.startDeviceFlow()
        stub.post("/oidc/approve", "user_code" to session.userCode, "action" to "approve")
        auth.pollForToken(session)
    }

    /**
     * refreshAll reports through a callback, so a CompletableDeferred carries its Result out;
     * withTimeout throws if the callback has not fired within 20 s.
     */
    private fun refresh(repo: ChannelRepository): Result<Int> = runBlocking {
        val done = CompletableDeferred<Result<Int>>()
        repo.refreshAll { done.complete(it) }
        withTimeout(20_000) { done.await() }
    }

    /**
     * Polls every 20 ms and fails with the given text once 20 s have passed without the condition
     * holding.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** The favourites the server holds for the signed-in user, read with the user's own token. */
    private fun serverFavourites(): List<Int> {
        val conn = URL(stub.baseUrl + "/api/channels/favorites/").openConnection() as HttpURLConnection
        // The string that auth.refreshToken() returns is sent as the bearer token, so the server
        // answers for the same user the repository acts for.
        conn.setRequestProperty("Authorization", "Bearer " + runBlocking { auth.refreshToken() })
        val arr = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONArray("channels")
        return (0 until arr.length()).map { arr.getInt(it) }
    }

    @Test
    fun refreshAllLoadsEveryPageSortedWithGroupsAndLogosAndCachesTheList() {
        signIn()
        val repo = ChannelRepository(context, auth)
        // 24 is the count across all pages the stub serves; the entry "Archiv intern" is not among
        // them.
        assertEquals(24, refresh(repo).getOrThrow())
        val list = repo.channels.value
        val names = list.map { it.name }
        // The expected order lowercases names with Locale.ROOT, so the list must be sorted without
        // regard to case.
        assertEquals(names.sortedBy { it.lowercase(Locale.ROOT) }, names)
        assertTrue("Archiv intern" !in names)
        val sport = list.single { it.name == "Sportkanal 1 HD" }
        assertEquals("Sport HD", sport.group)
        assertEquals("sportkanal1.de", sport.tvgId)
        // The logo URL is built from the server base and the backend logo id, and the stream URL
        // from the channel's streamKey; a channel with no logo gets an empty string.
        assertEquals("${stub.baseUrl}/api/channels/logos/102/cache/", sport.logo)
        assertEquals("${stub.baseUrl}/proxy/ts/stream/${sport.streamKey}", sport.url)
        assertEquals("", list.single { it.name == "Kinoabend" }.logo)
        // A repository built after the refresh already holds the same list before it refreshes, so
        // the list is cached through the context.
        assertEquals(list, ChannelRepository(context, auth).channels.value)
    }

    @Test
    fun favouriteToggleRoundTripsThroughTheServer() {
        signIn()
        val repo = ChannelRepository(context, auth)
        refresh(repo)
        val channel = repo.channels.value.first()
        repo.toggleFavorite(channel)
        // toggleFavorite returns before the server is updated, hence the wait.
        waitFor("favourite on the server") { serverFavourites() == listOf(channel.backendId) }
        val fresh = ChannelRepository(context, auth)
        refresh(fresh)
        // A new repository learns the favourites from the server during its refresh, not from the
        // first repository.
        waitFor("favourites loaded") { fresh.favoriteIds.value == setOf(channel.backendId) }
        fresh.toggleFavorite(channel)
        waitFor("favourite removed") { fresh.favoriteIds.value.isEmpty() }
        assertEquals(emptyList<Int>(), serverFavourites())
    }

    @Test
    fun outputProfileChangesTheStreamUrlsAndTheGuideGivesNowAndNext() {
        signIn()
        val repo = ChannelRepository(context, auth)
        refresh(repo)
        waitFor("profiles") { repo.outputProfiles.value.isNotEmpty() }
        assertEquals(listOf("default", "lowbw"), repo.outputProfiles.value)
        repo.outputProfile = "lowbw"
        repo.applyStreamUrls()
        // After applyStreamUrls, each stream URL ends in "?output_profile=" followed by the chosen
        // profile.
        assertTrue(repo.channels.value.all { it.url.endsWith("/proxy/ts/stream/${it.streamKey}?output_profile=lowbw") })

        // lastRefreshed moving above 0 is the sign that the guide has loaded.
        waitFor("guide") { repo.lastRefreshed.value > 0 }
        val now = System.currentTimeMillis()
        val playing = repo.getNowPlaying(repo.channels.value.single { it.name == "Sportkanal 1 HD" })
        assertEquals("FC Bayern München – Borussia Dortmund", playing.now!!.title)
        // The current programme must cover the moment the test reads, start inclusive and stop
        // exclusive, and the next one may not begin before it ends.
        assertTrue(playing.now!!.start <= now && now < playing.now!!.stop)
        assertTrue(playing.next!!.start >= playing.now!!.stop)
    }

    @Test
    fun refreshFailsAsNotLoggedInOnlyWithoutASignIn() {
        val repo = ChannelRepository(context, auth)
        // Without a sign-in, the refresh fails with exactly "not logged in" and leaves the channel
        // list empty.
        assertEquals("not logged in", refresh(repo).exceptionOrNull()?.message)
        assertTrue(repo.channels.value.isEmpty())

        // Signed in with a stale token and the server gone: an error, but not a refused sign-in.
        signIn()
        // With the stub closed, requests fail when connecting, so the error comes from the network
        // and not from the session check.
        stub.close()
        assertNotEquals("not logged in", refresh(repo).exceptionOrNull()!!.message)
    }
}
