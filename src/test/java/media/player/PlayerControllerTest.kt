/*
 * Drives PlayerController under Robolectric against streams that fail, come back, or are served by
 * the Python stub server, and watches it through Player.Listener callbacks. Attempts records each
 * error on the looper's clock, the delay from the latest error to each retry's reload, and the
 * status seen at each error and at each start of playback. Tests advance the main looper with
 * idleUntil and read the controller's status, errorMessage and audio tracks and the player's
 * position. In release the controller is released first, then any server a test started is stopped
 * through closers.
 */
package media.player

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pgs.PgsParserFactory
import testsupport.StubServer
import testsupport.idleUntil
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val controller = PlayerController(RuntimeEnvironment.getApplication()) {}
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun release() {
        controller.release()
        closers.forEach { it() }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it again, so a load to that port
     * finds nothing listening until a test opens it.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Clock times of each player error and of each retry's reload, and the status each error leaves. */
    private class Attempts(val controller: PlayerController) : Player.Listener {
        val errors = mutableListOf<Long>()
        val statusAfterError = mutableListOf<String>()
        val delays = mutableListOf<Long>()
        val statusWhenPlaying = mutableListOf<String>()
        override fun onPlayerError(error: PlaybackException) {
            errors += SystemClock.uptimeMillis(); statusAfterError += controller.getStatus()
        }
        override fun onPlaybackStateChanged(state: Int) {
            // Only buffering entered while the controller is reconnecting counts, so the first
            // load's own buffering adds no delay; each delay is measured from the latest error.
            if (state == Player.STATE_BUFFERING && controller.reconnecting) delays += SystemClock.uptimeMillis() - errors.last()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) statusWhenPlaying += controller.getStatus()
        }
    }

    /**
     * Registered before any load, so the first error and buffering are caught.
     */
    private fun attempts() = Attempts(controller).also { controller.player.addListener(it) }

    @Test
    fun errorsInARowRetryAfterOneThreeAndEightSecondsThenReportUnreachableUntilANewLoad() {
        val url = "http://127.0.0.1:${freePort()}/stream.mkv"
        val attempts = attempts()
        controller.load(url, "Closed", "Test")
        assertTrue(idleUntil { controller.errorMessage != null })
        // The first error and three retries give four errors: the retries wait 1 s, 3 s and 8 s,
        // and the fourth error leaves status error.
        assertEquals(listOf(1_000L, 3_000L, 8_000L), attempts.delays)
        assertEquals(listOf("reconnecting", "reconnecting", "reconnecting", "error"), attempts.statusAfterError)
        assertEquals("unreachable", controller.errorMessage)

        // A new load clears the message and restarts the schedule: the fifth error overall is
        // followed by a 1 s wait again.
        controller.load(url, "Closed", "Test")
        assertEquals(null, controller.errorMessage)
        assertTrue(idleUntil { attempts.delays.size == 4 })
        assertEquals(1_000L, attempts.delays[3])
        assertEquals("reconnecting", attempts.statusAfterError[4])
    }

    @Test
    fun aStreamThatComesBackPlaysAndStartsTheScheduleAfresh() {
        StubServer().use { stub ->
            val bytes = URL("${stub.baseUrl}/stream/22b0d27b-4775-4ed1-80b0-a9103e849301.mkv?duration=2").readBytes()
            val port = freePort()
            val attempts = attempts()
            controller.load("http://127.0.0.1:$port/stream.mkv", "Comes back", "Test")
            assertTrue(idleUntil { attempts.errors.size == 1 })
            assertEquals("reconnecting", controller.getStatus())

            // The retry after 1 s finds the server up; later requests get 503 again.
            var served = false
            // Bound to that port only after the first error, so the first load has already failed
            // with nothing listening.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/") { ex ->
                if (served) ex.sendResponseHeaders(503, -1)
                else { served = true; ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes) }
                ex.close()
            }
            server.start()
            closers += { server.stop(0) }
            // The short stream may end within one wait, so its start is caught as it happens.
            assertTrue(idleUntil { attempts.statusWhenPlaying.isNotEmpty() })
            assertEquals("playing", attempts.statusWhenPlaying[0])

            // After the end, "Weiter" loads the stream again; its error is the first in a row.
            assertTrue(idleUntil { controller.player.playbackState == Player.STATE_ENDED })
            controller.resume()
            assertTrue(idleUntil { attempts.delays.size == 2 })
            // A 1 s wait, not 3 s, shows that playing reset the count of errors in a row.
            assertEquals(1_000L, attempts.delays[1])
        }
    }

    @Test
    fun pauseResumesAndSeeksStayWithinTheStream() = StubServer().use { stub ->
        controller.load("${stub.baseUrl}/stream/22b0d27b-4775-4ed1-80b0-a9103e849301.mkv?duration=600", "Tagesblick 24", "Nachrichten")
        assertTrue(idleUntil { controller.getStatus() == "playing" })
        controller.togglePlayPause()
        assertTrue(idleUntil { controller.getStatus() == "paused" })
        controller.togglePlayPause()
        assertTrue(idleUntil { controller.getStatus() == "playing" })

        // Seeks an hour back and then forward, past either end of the 600-second stream; both land
        // at the stream's bounds.
        controller.seekBy(-3_600)
        assertEquals(0L, controller.player.currentPosition)
        controller.seekBy(3_600)
        // The player keeps a seek to the very end one millisecond short of it.
        assertEquals(controller.player.duration.toDouble(), controller.player.currentPosition.toDouble(), 1.0)
    }

    @Test
    fun audioTracksAreNamedAfterTheirLanguagesInStreamOrderAndCanBeSelected() {
        // The stub's data with a third audio track that repeats the first one's language.
        val data = JSONObject(File("stubs/server/data.json").readText())
        data.getJSONObject("stream").getJSONArray("audio").put(JSONObject().put("lang", "ger").put("tone_hz", 880))
        val file = File.createTempFile("stub-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        StubServer("--data", file.path).use { stub ->
            controller.load("${stub.baseUrl}/stream/22b0d27b-4775-4ed1-80b0-a9103e849301.mkv?duration=30", "Tagesblick 24", "Nachrichten")
            assertTrue(idleUntil { controller.getAudioTracks().size == 3 })
            // Names are German language names in stream order; a language already used also gets
            // the track's 1-based position, so the third track is Deutsch 3. After load the first
            // track is selected.
            assertEquals(
                listOf(PlayerController.AudioTrack("Deutsch", true), PlayerController.AudioTrack("Englisch", false),
                    PlayerController.AudioTrack("Deutsch 3", false)),
                controller.getAudioTracks())

            // Indexes count from 0, so 2 is the third track.
            controller.selectAudioTrack(2)
            assertTrue(idleUntil(5_000) { controller.getAudioTracks()[2].selected })
            assertEquals(listOf(false, false, true), controller.getAudioTracks().map { it.selected })
            // Index 3 is past the last track; after 500 ms of looper time the selection is
            // unchanged.
            controller.selectAudioTrack(3)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            assertEquals(listOf(false, false, true), controller.getAudioTracks().map { it.selected })
        }
    }

    @Test
    fun theStubStreamsSubtitlesReachThePlayerAsBitmapCues() {
        StubServer().use { stub ->
            var bitmapSize: Pair<Int, Int>? = null
            controller.player.addListener(object : Player.Listener {
                override fun onCues(cueGroup: CueGroup) {
                    // Keeps the size of the first cue that carries a bitmap.
                    cueGroup.cues.firstNotNullOfOrNull { it.bitmap }?.let { bitmapSize = it.width to it.height }
                }
            })
            controller.load("${stub.baseUrl}/stream/22b0d27b-4775-4ed1-80b0-a9103e849301.mkv?duration=8", "Tagesblick 24", "Nachrichten")
            assertTrue(idleUntil(10_000) { bitmapSize != null })
            assertEquals(200 to 40, bitmapSize)
            // Media3's own PGS parser would give the same cues, so also check that the player's
            // source factory hands PGS to PgsParserFactory (and so to PgsDecoder).
            val factory = controller.player.javaClass.getDeclaredField("mediaSourceFactory").apply { isAccessible = true }.get(controller.player)
            assertSame(PgsParserFactory, factory.javaClass.getDeclaredField("subtitleParserFactory").apply { isAccessible = true }.get(factory))
        }
    }
}
