/*
 * Checks SourceRepository against a local HttpServer that serves a two-entry playlist, an XMLTV
 * guide and an HTML page. Each test calls load, which answers through a callback on the main
 * looper. Robolectric pauses that looper, so the helper idles it until a result arrives. The tests
 * cover parsing, time offsets, persistence across instances and the split between a fatal playlist
 * failure and a guide failure that is tolerated.
 */
package app.bundesliga

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import m3u.M3uParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SourceRepositoryTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    // Programme times on whole minutes around now, written in +0100 as XMLTV does.
    private val start = System.currentTimeMillis() / 60_000 * 60_000 - 30 * 60_000
    private val mid = start + 60 * 60_000
    private val end = mid + 60 * 60_000

    /**
     * The time is formatted in GMT+01:00 and labelled +0100, so parsing must honour the offset to
     * get back the original instant.
     */
    private fun xmltv(ms: Long): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT+01:00") }.format(ms) + " +0100"

    private val playlist = """
        #EXTM3U
        #EXTINF:-1 tvg-id="one" group-title="Sport",One
        http://127.0.0.1/1
        #EXTINF:-1 group-title="Sport",Two
        http://127.0.0.1/2
    """.trimIndent()

    /**
     * "Later" comes before "Running" in the file, so the expected results check that programmes
     * end up in start order.
     */
    private val guide = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="one"><display-name>One</display-name></channel>
          <programme start="${xmltv(mid)}" stop="${xmltv(end)}" channel="one"><title>Later</title></programme>
          <programme start="${xmltv(start)}" stop="${xmltv(mid)}" channel="one"><title lang="de">Running</title></programme>
        </tv>
    """.trimIndent()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; base is read only after start, once the port is
        // known.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 200 with a fixed body; paths with no context, such as "/missing.xml",
        // get HttpServer's 404.
        for ((path, body) in mapOf("/list.m3u" to playlist, "/guide.xml" to guide, "/page.html" to "<html>no</html>")) {
            server.createContext(path) { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Waits at most 10 s, idling the main looper so the callback can run, then fails with "no
     * result".
     */
    private fun load(repo: SourceRepository, m3u: String, epg: String): Result<Int> {
        var result: Result<Int>? = null
        repo.load(m3u, epg) { result = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: error("no result")
    }

    @Test
    fun loadsPlaylistAndGuideWithOffsetsAndKeepsThemAcrossRestarts() {
        val context = RuntimeEnvironment.getApplication()
        val repo = SourceRepository(context)
        assertEquals(2, load(repo, "$base/list.m3u", "$base/guide.xml").getOrThrow())
        // One successful guide load raises epgVersion to 1.
        assertEquals(1L, repo.epgVersion.value)
        val one = repo.channels.value.first { it.tvgId == "one" }
        val running = Programme(start, mid, "Running")
        val later = Programme(mid, end, "Later")
        assertEquals(NowNext(running, later), repo.getCurrentProgram(one))
        // A two-hour window from now covers both programmes, and they come back in start order.
        assertEquals(listOf(running, later), repo.getUpcomingPrograms(one, 2 * 60 * 60_000L))

        // A new instance reads both URLs and the channel list from storage without loading
        // anything.
        val restarted = SourceRepository(context)
        assertEquals("$base/list.m3u", restarted.m3uUrl)
        assertEquals("$base/guide.xml", restarted.epgUrl)
        assertEquals(listOf("One", "Two"), restarted.channels.value.map { it.name })
    }

    @Test
    fun aBodyThatIsNotAPlaylistFailsButABrokenGuideDoesNot() {
        val repo = SourceRepository(RuntimeEnvironment.getApplication())
        // A guide that fails to load still lets the playlist count, and epgVersion stays 0.
        assertEquals(2, load(repo, "$base/list.m3u", "$base/missing.xml").getOrThrow())
        assertEquals(0L, repo.epgVersion.value)
        // An HTML body fails with NotM3uException, and the loading state is reset to an empty
        // string afterwards.
        val failed = load(repo, "$base/page.html", "")
        assertTrue(failed.exceptionOrNull() is M3uParser.NotM3uException)
        assertEquals("", repo.getLoadingState().value)
    }
}
