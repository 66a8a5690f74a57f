/*
 * Runs an HTTP server for the phone page and routes each request by the string of its method and
 * path. Parameters are checked first, and a failed check becomes a 400 with a German message. The
 * actual work goes through onMain, which posts to the main looper and waits up to five seconds.
 * Setup fields and version counters sit behind one lock, and bump is the only place the counters
 * rise and waiting polls are woken. Any other exception becomes a 500 naming only the exception
 * class.
 */
package server

import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.velrevel.tv.R
import fi.iki.elonen.NanoHTTPD
import m3u.Channel
import org.json.JSONArray
import org.json.JSONObject
import setup.SetupServer
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Der App-Server auf dem Fernseher: liefert die Handy-Seite (res/raw/phone.html) unter `/`
 * und eine kleine JSON-API unter `/api/...`.
 *
 * Jeder Callback läuft auf dem Main-Thread; die Server-Threads warten auf das Ergebnis.
 * Live-Updates laufen über einen Long-Poll (`/api/events?since=N`) auf einem Versionszähler,
 * den pushState, pushGuide und die Anmelde-Meldungen hochzählen.
 */
class TvServer(private val context: Context, private val callbacks: ServerCallbacks) {

    interface ServerCallbacks {
        fun isWelcomeScreen(): Boolean
        fun submitUrl(url: String)
        fun loadPlaylist(url: String)
        fun play()
        fun pause()
        fun togglePlayPause()
        fun seekBy(offset: Long)
        fun setVolumeFraction(fraction: Float)
        fun getChannels(): List<Channel>
        fun getPlaylistUrl(): String
        fun playStream(url: String, name: String, group: String)
        fun stopPlayback()
        fun updateStatus(code: Int, message: String?)
        fun getPlayerStatusJson(): JSONObject
        fun selectAudioTrack(index: Int)
        fun getGuideStateJson(): JSONObject
        fun toggleFavorite(channelId: Int)
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards version, guideVersion and the four setup fields, and is the monitor long polls wait
     * on.
     */
    private val lock = Object()

    // Version 1 is the first state; a page asking with since=0 gets it at once, with the guide.
    private var version = 1L
    /**
     * Version at the last pushGuide; a poll gets the guide only when this is newer than its since.
     * Example: after pushGuide at 7, a poll with since 6 gets the guide, but after a later
     * pushState to 8 a poll with since 7 does not.
     */
    private var guideVersion = 1L

    // What the page shows during setup (showLoginCode / showLoginSuccess / showError).
    private var loginUri = ""
    private var loginCode = ""
    private var loginSuccess = false
    private var errorText = ""

    private val http = object : NanoHTTPD(PORT) {
        override fun serve(session: IHTTPSession): Response = try {
            handle(session)
        } catch (e: BadRequest) {
            json(Response.Status.BAD_REQUEST, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.javaClass.simpleName))
        }
    }

    fun start() = http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)

    /**
     * The waiting loop in events checks http.isAlive, so the wake-up from bump ends it.
     */
    fun stop() {
        http.stop()
        // Waiting long polls return at once.
        bump(guide = false)
    }

    /**
     * Looks up the local address anew on each call.
     */
    fun serverUrl(): String = SetupServer.getPairingUrl(context, SetupServer.getLocalAddress())

    fun pushState() = bump(guide = false)

    fun pushGuide() = bump(guide = true)

    fun showLoginCode(uri: String, code: String) {
        // A new code clears an earlier success and error.
        synchronized(lock) { loginUri = uri; loginCode = code; loginSuccess = false; errorText = "" }
        bump(guide = false)
    }

    fun showLoginSuccess() {
        // Keeps the URI and code already shown.
        synchronized(lock) { loginSuccess = true; errorText = "" }
        bump(guide = false)
    }

    fun showError(text: String) {
        synchronized(lock) { loginUri = ""; loginCode = ""; loginSuccess = false; errorText = text }
        bump(guide = false)
    }

    /**
     * notifyAll wakes every waiting poll, and each one rechecks the version itself.
     */
    private fun bump(guide: Boolean) = synchronized(lock) {
        version++
        if (guide) guideVersion = version
        lock.notifyAll()
    }

    // ── Routing ──────────────────────────────────────────────────────────────
    private fun handle(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // Form bodies (application/x-www-form-urlencoded) land in the same parameters as the query.
        if (s.method == NanoHTTPD.Method.POST) s.parseBody(HashMap())
        // Only the first value of a name is read.
        val p = s.parameters
        // Paths must match exactly; another method, a trailing slash or an unknown path gets 404.
        return when ("${s.method} ${s.uri}") {
            "GET /" -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8",
                context.resources.openRawResource(R.raw.phone).use { it.readBytes().toString(Charsets.UTF_8) })
            "GET /api/events" -> json(NanoHTTPD.Response.Status.OK, events(long(p, "since")))
            "GET /api/channels" -> json(NanoHTTPD.Response.Status.OK, JSONObject().put("channels", onMain {
                JSONArray().apply {
                    callbacks.getChannels().forEach {
                        put(JSONObject().put("name", it.name).put("url", it.url).put("group", it.group).put("backendId", it.backendId))
                    }
                }
            }))
            "GET /api/playlist" -> json(NanoHTTPD.Response.Status.OK, JSONObject().put("url", onMain { callbacks.getPlaylistUrl() }))
            "POST /api/playlist" -> { val url = text(p, "url"); ok { callbacks.loadPlaylist(url) } }
            "POST /api/setup" -> {
                // Read before the check, so a missing url gives 400 even after setup.
                val url = text(p, "url")
                // The callback ignores it off the welcome screen too, but the phone is told so.
                if (!onMain { callbacks.isWelcomeScreen() }) {
                    json(NanoHTTPD.Response.Status.CONFLICT, JSONObject().put("error", "Einrichtung ist schon abgeschlossen"))
                } else ok { callbacks.submitUrl(url) }
            }
            "POST /api/play" -> ok { callbacks.play() }
            "POST /api/pause" -> ok { callbacks.pause() }
            "POST /api/toggle" -> ok { callbacks.togglePlayPause() }
            "POST /api/stop" -> ok { callbacks.stopPlayback() }
            "POST /api/seek" -> { val seconds = long(p, "seconds"); ok { callbacks.seekBy(seconds) } }
            "POST /api/volume" -> {
                // "1.5", "abc" and "NaN" all give 400; "0" and "1" pass.
                val value = param(p, "value").toFloatOrNull()?.takeIf { it in 0f..1f }
                    ?: throw BadRequest("value muss zwischen 0 und 1 liegen")
                ok { callbacks.setVolumeFraction(value) }
            }
            "POST /api/audio" -> { val index = long(p, "index").toInt(); ok { callbacks.selectAudioTrack(index) } }
            "POST /api/channel" -> {
                // url must not be blank and is trimmed; name and group may be empty and are passed
                // as sent.
                val url = text(p, "url"); val name = param(p, "name"); val group = param(p, "group")
                ok { callbacks.playStream(url, name, group) }
            }
            "POST /api/favorite" -> { val id = long(p, "id").toInt(); ok { callbacks.toggleFavorite(id) } }
            "POST /api/status" -> {
                // An empty message clears the status text on the TV.
                val message = param(p, "message")
                // A message of only spaces also clears; any other message is passed untrimmed.
                ok { if (message.isBlank()) callbacks.updateStatus(0, null) else callbacks.updateStatus(1, message) }
            }
            else -> json(NanoHTTPD.Response.Status.NOT_FOUND, JSONObject().put("error", "Unbekannter Aufruf"))
        }
    }

    /** Waits up to [POLL_MS] until the version passes [since], then answers with the current state. */
    private fun events(asked: Long): JSONObject {
        val deadline = System.currentTimeMillis() + POLL_MS
        val (now, withGuide, setup) = synchronized(lock) {
            // A version from before a restart of the app counts as a new page.
            val since = if (asked > version) 0L else asked
            // Loops because wait can wake early or for a version the caller already has; it ends
            // when version passes since, the deadline is reached or the server stops. Example:
            // since 3 with version 3 waits, since 0 returns at once.
            while (version <= since && http.isAlive) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // wait releases the lock, so bump can run meanwhile.
                lock.wait(left)
            }
            // Setup fields are copied under the lock; player state and guide are read later on the
            // main thread, outside it.
            Triple(version, guideVersion > since,
                JSONObject().put("uri", loginUri).put("code", loginCode).put("success", loginSuccess).put("error", errorText))
        }
        // A poll that timed out returns the same version, so the page can ask again with it.
        return onMain {
            setup.put("welcome", callbacks.isWelcomeScreen())
            JSONObject().put("version", now).put("state", callbacks.getPlayerStatusJson()).put("setup", setup).apply {
                if (withGuide) put("guide", callbacks.getGuideStateJson())
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    private class BadRequest(message: String) : Exception(message)

    /**
     * A missing name gives 400; an empty value is returned as is.
     */
    private fun param(p: Map<String, List<String>>, name: String): String =
        p[name]?.firstOrNull() ?: throw BadRequest("$name fehlt")

    private fun text(p: Map<String, List<String>>, name: String): String =
        param(p, name).trim().ifEmpty { throw BadRequest("$name ist leer") }

    /**
     * Negative numbers are accepted, so a seek can go backward.
     */
    private fun long(p: Map<String, List<String>>, name: String): Long =
        param(p, name).toLongOrNull() ?: throw BadRequest("$name ist keine Zahl")

    /** Runs [block] on the main thread and waits for its result. */
    private fun <T> onMain(block: () -> T): T {
        // Posting from the main thread and then waiting would block it until the timeout, so the
        // block runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        main.post(task)
        // A timeout or an exception from the block reaches serve and becomes a 500.
        return task.get(MAIN_TIMEOUT_S, TimeUnit.SECONDS)
    }

    private fun ok(block: () -> Unit): NanoHTTPD.Response {
        // The OK answer is sent only after the block has run.
        onMain(block)
        return json(NanoHTTPD.Response.Status.OK, JSONObject().put("ok", true))
    }

    private fun json(status: NanoHTTPD.Response.Status, body: JSONObject): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())

    companion object {
        const val PORT = 8765
        // A poll waits at most this long before answering with an unchanged version.
        private const val POLL_MS = 25_000L
        private const val MAIN_TIMEOUT_S = 5L
    }
}
