/*
 * Loads a user-supplied M3U playlist and, when a guide URL is set, an XMLTV guide, then answers
 * now/next and time-window questions from the parsed guide through EpgGuide. Construction shows
 * the channel list cached in preferences and then starts a background refresh from the saved URLs,
 * while load saves new URLs first and reports back on the main thread. Both paths run fetch on an
 * IO scope. Fetch downloads the playlist, publishes and caches the channels, then downloads and
 * parses the guide and raises a version counter. A status string tracks the phase and is cleared
 * when fetch ends, on success or failure.
 */
package app.bundesliga

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import m3u.Channel
import m3u.M3uParser
import org.json.JSONArray
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The own-playlist source ("generic" mode): an M3U playlist and an optional XMLTV guide.
 */
class SourceRepository(context: Context) {
    private val prefs = context.getSharedPreferences("source", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later loads and refreshes
     * can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val channelList = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = channelList
    /**
     * The guide map is no flow, so observers watch this counter, which rises by one after each
     * parsed guide, to know when to query again.
     */
    private val guideVersion = MutableStateFlow(0L)
    val epgVersion: StateFlow<Long> = guideVersion
    private val status = MutableStateFlow("")
    /**
     * Swapped for a fresh map on each parsed guide, never edited in place; empty until the first
     * guide loads.
     */
    private var epgByChannel = mapOf<String, List<Programme>>()

    val m3uUrl: String get() = prefs.getString("m3u_url", null).orEmpty()
    val epgUrl: String get() = prefs.getString("epg_url", null).orEmpty()

    /**
     * The saved list is shown at once; a saved URL is then refreshed in the background.
     */
    init {
        try {
            prefs.getString("channels_cache", null)?.let { cached ->
                channelList.value = Channel.companion.fromJsonArray(JSONArray(cached))
            }
        } catch (_: Throwable) {
            // An unreadable cache is ignored.
        }
        // Runs after the cache is shown, so a slow or failing network leaves the cached list on
        // screen; with no saved playlist URL it does nothing.
        refreshChannels()
    }

    fun getLoadingState(): StateFlow<String> = status

    /** Stores both URLs and loads them; [onResult] gets the channel count on the main thread. */
    fun load(m3u: String, epg: String, onResult: (Result<Int>) -> Unit) {
        prefs.edit().putString("m3u_url", m3u).putString("epg_url", epg).apply()
        scope.launch {
            val result = runCatching { fetch(m3u, epg) }
            // Callers such as the advanced page write UI state in the callback, so it is posted to
            // the main looper rather than run on the IO thread.
            mainHandler.post { onResult(result) }
        }
    }

    fun refreshChannels() {
        val m3u = m3uUrl
        if (m3u.isEmpty()) return
        val epg = epgUrl
        // Failures are dropped here because fetch has already logged them; the channel list and
        // guide stay as they were.
        scope.launch { runCatching { fetch(m3u, epg) } }
    }

    /**
     * A channel whose tvg-id is absent from the guide gives a null list, which nowNext turns into
     * a NowNext with both sides null.
     */
    fun getCurrentProgram(channel: Channel): NowNext = EpgGuide.nowNext(epgByChannel[channel.tvgId])

    fun getUpcomingPrograms(channel: Channel, windowMs: Long): List<Programme> {
        val now = System.currentTimeMillis()
        return EpgGuide.programsWithin(epgByChannel[channel.tvgId], now, now + windowMs)
    }

    private suspend fun fetch(m3u: String, epg: String): Int {
        try {
            status.value = "loading_channels"
            // A body that is not a playlist throws NotM3uException and fails the load.
            val list = M3uParser.INSTANCE.parse(httpGet(m3u))
            // Published before the guide request, so the list appears even while the guide is
            // still loading or when it fails.
            channelList.value = list
            // Written only after a successful parse, so a failed load keeps the previous cache for
            // the next start.
            prefs.edit().putString("channels_cache", Channel.companion.toJsonArray(list).toString()).apply()
            if (epg.isNotEmpty()) {
                status.value = "loading_epg"
                // A guide failure keeps the previous guide and does not fail the channel load.
                runCatching {
                    epgByChannel = parseXmltv(httpGet(epg))
                    guideVersion.value = guideVersion.value + 1
                }.onFailure {
                    Log.w("SourceRepo", "epg failed: ${it.javaClass.simpleName}: ${it.message?.take(160)}")
                }
            }
            return list.size
        } catch (e: Throwable) {
            Log.w("SourceRepo", "load failed: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
            throw e
        } finally {
            // Cleared on success and failure alike, so the advanced page falls back to its own
            // result message.
            status.value = ""
        }
    }

    /** Programmes by XMLTV channel id (the playlist's tvg-id), each list sorted by start. */
    private fun parseXmltv(body: String): Map<String, List<Programme>> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(body))
        val map = HashMap<String, MutableList<Programme>>()
        var channelId = ""
        var start = 0L
        var stop = 0L
        var title: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                channelId = parser.getAttributeValue(null, "channel").orEmpty()
                start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                title = null
            } else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "title" && title == null) {
                // The title == null test keeps only the first title of each programme; the title
                // is reset at every programme start tag.
                title = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                // A failed time parse gives 0; zero or negative durations are dropped too.
                if (channelId.isNotEmpty() && start != 0L && stop > start) {
                    map.getOrPut(channelId) { mutableListOf() } += Programme(start, stop, title.orEmpty())
                }
            }
        }
        // EpgGuide relies on start order, so the feed's own order is not assumed.
        for (list in map.values) list.sortBy { it.start }
        return map
    }

    /** "20261216200000 +0100" with its offset; a time without offset is read as UTC. */
    private fun parseXmltvTime(value: String?): Long {
        val text = value?.trim().orEmpty()
        return try {
            // The bare pattern covers exactly 14 digits. Anything longer, such as a value ending
            // in +0100, takes the pattern with the zone field.
            val fmt = SimpleDateFormat(if (text.length > 14) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss", Locale.US)
            // With a zone field the offset in the text decides, so a +0100 value lands one hour
            // before the same wall time read as UTC; the UTC zone governs only values without an
            // offset.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            fmt.parse(text)?.time ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    private suspend fun httpGet(url: String): String = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            val code = conn.responseCode
            // Any status of 400 or above throws, with the code and URL in the message for fetch's
            // log line.
            if (code >= 400) throw IllegalStateException("HTTP $code from $url")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
