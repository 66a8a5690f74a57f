/*
 * Starts TvServer on its fixed port with FakeCallbacks and sends it real HTTP requests from a
 * thread pool, while the test thread idles the main looper until each answer arrives. The tests
 * cover the page and the setup form, unknown paths and bad parameters, the welcome-screen rule for
 * setup, and the /api/events long poll, which is woken by pushState or answered at once for a
 * version the server has not reached.
 */
package server

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import m3u.Channel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

@RunWith(RobolectricTestRunner::class)
class TvServerTest {
    /**
     * Records only submit, seek and volume calls as text; isWelcomeScreen follows welcome, and the
     * player status is always playing.
     */
    private class FakeCallbacks : TvServer.ServerCallbacks {
        var welcome = true
        val calls = mutableListOf<String>()
        override fun isWelcomeScreen() = welcome
        override fun submitUrl(url: String) { calls += "submit $url" }
        override fun loadPlaylist(url: String) {}
        override fun play() {}
        override fun pause() {}
        override fun togglePlayPause() {}
        override fun seekBy(offset: Long) { calls += "seek $offset" }
        override fun setVolumeFraction(fraction: Float) { calls += "volume $fraction" }
        override fun getChannels() = emptyList<Channel>()
        override fun getPlaylistUrl() = ""
        override fun playStream(url: String, name: String, group: String) {}
        override fun stopPlayback() {}
        override fun updateStatus(code: Int, message: String?) {}
        override fun getPlayerStatusJson(): JSONObject = JSONObject().put("state", "playing")
        override fun selectAudioTrack(index: Int) {}
        override fun getGuideStateJson(): JSONObject = JSONObject()
        override fun toggleFavorite(channelId: Int) {}
    }

    private val callbacks = FakeCallbacks()
    private lateinit var server: TvServer
    private val pool = Executors.newCachedThreadPool()

    @Before fun setUp() {
        // Built and started for each test on TvServer.PORT, and stopped in tearDown so the next
        // test can bind the same port.
        server = TvServer(RuntimeEnvironment.getApplication(), callbacks)
        server.start()
    }

    @After fun tearDown() { server.stop(); pool.shutdownNow() }

    /** Sends the request from a background thread while this thread runs the main looper. */
    private fun request(method: String, path: String, body: String? = null): Future<Pair<Int, String>> = pool.submit(Callable {
        val conn = URL("http://127.0.0.1:${TvServer.PORT}$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // For status 400 and up, HttpURLConnection throws from inputStream, so the body comes from
        // errorStream.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        conn.responseCode to stream.bufferedReader().readText()
    })

    private fun <T> Future<T>.await(): T {
        // Idles the main looper every 5 ms until the request has finished, so work queued on the
        // main thread can run while the request waits.
        while (!isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return get()
    }

    @Test fun servesPageAndSubmitsUrl() {
        val (code, page) = request("GET", "/").await()
        assertEquals(200, code)
        assertTrue(page.contains("/api/setup"))
        assertEquals(200, request("POST", "/api/setup", "url=http%3A%2F%2Fhost%3A9191").await().first)
        assertEquals(listOf("submit http://host:9191"), callbacks.calls)
    }

    @Test fun rejectsUnknownAndBadCalls() {
        assertEquals(404, request("GET", "/api/nothing").await().first)
        assertEquals(400, request("POST", "/api/seek", "seconds=abc").await().first)
        assertEquals(400, request("POST", "/api/seek").await().first)
        assertEquals(400, request("POST", "/api/volume", "value=1.5").await().first)
        // ++ decodes to two spaces, which setup rejects.
        assertEquals(400, request("POST", "/api/setup", "url=++").await().first)
        // seconds may also come in the query string of a POST; only this valid seek reaches the
        // callbacks.
        assertEquals(200, request("POST", "/api/seek?seconds=-10").await().first)
        assertEquals(listOf("seek -10"), callbacks.calls)
    }

    @Test fun refusesSubmitOffTheWelcomeScreen() {
        callbacks.welcome = false
        // Off the welcome screen, setup answers 409 and submitUrl is never called.
        assertEquals(409, request("POST", "/api/setup", "url=http%3A%2F%2Fhost").await().first)
        assertTrue(callbacks.calls.isEmpty())
    }

    @Test fun pushStateWakesLongPoll() {
        // since=0 answers at once with the current version.
        val first = JSONObject(request("GET", "/api/events?since=0").await().second)
        val version = first.getLong("version")
        val waiting = request("GET", "/api/events?since=$version")
        // After 300 ms, the poll for the current version is still open.
        Thread.sleep(300)
        assertTrue(!waiting.isDone)
        val pushedAt = System.currentTimeMillis()
        server.pushState()
        val next = JSONObject(waiting.await().second)
        // Woken by the push, not by the poll's 25 s timeout.
        assertTrue(System.currentTimeMillis() - pushedAt < 5_000)
        assertTrue(next.getLong("version") > version)
        assertEquals("playing", next.getJSONObject("state").getString("state"))
        // The pushed answer carries state but no guide.
        assertTrue(!next.has("guide"))
    }

    @Test fun versionFromBeforeARestartAnswersAtOnce() {
        // 999 is above any version this fresh server has given, so the poll answers at once with
        // version 1 and a guide, as for a client that saw an earlier run.
        val answer = JSONObject(request("GET", "/api/events?since=999").await().second)
        assertEquals(1L, answer.getLong("version"))
        assertTrue(answer.has("guide"))
    }
}
