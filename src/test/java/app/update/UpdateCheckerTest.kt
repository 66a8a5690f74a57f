/*
 * Checks UpdateChecker against a StubServer that serves the release feed over HTTPS on port 443.
 * It covers the version comparison, the download into the cache and the installer intent, and a
 * download cut short. The checker's calls run on the IO dispatcher while the test thread idles
 * Robolectric's paused main looper for any steps they post there. A single ChannelController per
 * test holds the update version between calls, and its player is released after each test.
 */
package app.update

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.bundesliga.ChannelRepository
import app.bundesliga.SourceRepository
import dev.velrevel.tv.ChannelController
import device.auth.DeviceAuthClient
import android.os.Looper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import media.player.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import android.app.Application

/** The feed is https://git.example (this machine through stubs/hosts), served by the stub on 443. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The controller is built with real repositories because UpdateChecker reads and writes its
     * updateVersion.
     */
    private val controller = DeviceAuthClient(app).let { auth ->
        ChannelController(app, PlayerController(app) {}, SourceRepository(app), auth, ChannelRepository(app, auth))
    }

    @After
    fun releasePlayer() = controller.player.release()

    /** Runs a call off the main thread and idles the main looper for its main-thread steps. */
    @OptIn(DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> whileIdling(block: suspend () -> T): T {
        // On Dispatchers.IO the call cannot block the test thread, which keeps idling the main
        // looper every 5 ms; getCompleted returns the result or rethrows the call's exception.
        val call = GlobalScope.async(Dispatchers.IO) { block() }
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return call.getCompleted()
    }

    @Test
    fun offersANewerReleaseDownloadsItAndStartsTheInstaller() = StubServer("--https-port", "443").use { stub ->
        stub.post("/stub/release", "version" to "0.12.0", "size" to "4096")
        // The announced version comes back with a "v" prefix and is also stored on the controller.
        assertEquals("v0.12.0", whileIdling { UpdateChecker.checkForUpdate(controller) })
        assertEquals("v0.12.0", controller.updateVersion)

        // installUpdate returns null on success; the file must have the full 4096 bytes the stub
        // announced before an ACTION_VIEW intent with the APK MIME type is started.
        assertNull(whileIdling { UpdateChecker.installUpdate(app, controller) })
        assertEquals(4096L, File(app.cacheDir, "updates/velrevel-update.apk").length())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)

        // The same version as the app's, and an older one, are no update.
        for (version in listOf("0.11.5", "0.11.4.9")) {
            stub.post("/stub/release", "version" to version)
            assertNull(whileIdling { UpdateChecker.checkForUpdate(controller) })
            // When there is no update, updateVersion is cleared again.
            assertNull(controller.updateVersion)
        }
        // 0.11.10 counts as newer, so versions compare part by part as numbers: 10 > 5, although
        // as text "10" sorts before "5".
        stub.post("/stub/release", "version" to "0.11.10")
        assertEquals("v0.11.10", whileIdling { UpdateChecker.checkForUpdate(controller) })
    }

    @Test
    fun aTruncatedDownloadNeverReachesTheInstaller() = StubServer("--https-port", "443").use { stub ->
        // Announces 1000 bytes, sends 10 and hangs up.
        val asset = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            asset.accept().use { socket ->
                socket.getInputStream().read(ByteArray(4096))
                // The body is 10 zero bytes against a Content-Length of 1000; closing the socket
                // cuts the download short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".toByteArray() + ByteArray(10))
            }
        }
        try {
            // The release's download URL points at this socket instead of the stub.
            stub.post("/stub/release", "version" to "0.13.0", "url" to "http://127.0.0.1:${asset.localPort}/short.apk")
            whileIdling { UpdateChecker.checkForUpdate(controller) }
            assertEquals("Update fehlgeschlagen — später erneut versuchen", whileIdling { UpdateChecker.installUpdate(app, controller) })
            // The partial file must be removed and no installer started, so a short file never
            // looks complete.
            assertFalse(File(app.cacheDir, "updates/velrevel-update.apk.part").exists())
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            // Closing in finally also frees the port if an assertion fails.
            asset.close()
        }
    }
}
