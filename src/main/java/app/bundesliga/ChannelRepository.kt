/*
 * Loads a channel list, a per-channel programme guide, favourite ids and output-profile names from
 * the Dispatcharr server reached through DeviceAuthClient, and publishes them through StateFlows.
 * refreshAll is the entry point: it gets a token, fetches groups, then pages of channels, stores
 * the list in shared preferences, and then starts the favourites, profiles and EPG loads side by
 * side in the same IO scope. init reads the stored list back, so channels has content before the
 * first refresh finishes. Stream URLs are built from outputProfile at fetch time, so
 * applyStreamUrls must run after that field changes.
 */
package app.bundesliga

import android.content.Context
import android.util.Log
import device.auth.DeviceAuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import m3u.Channel
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale
import java.util.TimeZone

/**
 * Channel catalogue + EPG + server-side favourites, fed by the Dispatcharr API.
 */
class ChannelRepository(
    context: Context,
    private val auth: DeviceAuthClient,
) {
    private val prefs = context.getSharedPreferences("dispatcharr", Context.MODE_PRIVATE)
    /**
     * With a SupervisorJob, one failed coroutine launched here does not cancel the scope, so later
     * refreshes and toggles can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val channels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Holds server channel ids, matched against Channel.backendId, not list positions.
     */
    val favoriteIds = MutableStateFlow<Set<Int>>(emptySet())
    val outputProfiles = MutableStateFlow<List<String>>(emptyList())

    /** Output-profile query applied to every stream URL. "" = none. */
    var outputProfile: String = ""
    /**
     * Set only after an EPG load succeeds; 0 means no guide has been loaded yet.
     */
    val lastRefreshed = MutableStateFlow(0L)
    /**
     * Takes the values "loading_channels", "loading_epg", "" and "channels_error" as written by
     * the refresh methods below.
     */
    val status = MutableStateFlow("")
    /**
     * Keyed by tvg_id, with each list sorted by start time; it is replaced as a whole, so readers
     * see either the old map or the new one.
     */
    private var epgByChannel = mapOf<String, List<Programme>>()

    init {
        try {
            // The stored URLs keep the output profile that was in use when the cache was written.
            prefs.getString("channels_cache", null)?.let { cached ->
                channels.value = Channel.companion.fromJsonArray(JSONArray(cached))
            }
        } catch (_: Throwable) {
            // An unreadable cache is ignored.
        }
    }

    /**
     * For key "abc" and profile "hd" this gives "<server>/proxy/ts/stream/abc?output_profile=hd";
     * with an empty profile the query is left off.
     */
    private fun buildStreamUrl(streamKey: String): String {
        val base = "${auth.getServerUrl()}/proxy/ts/stream/$streamKey"
        return if (outputProfile.isNotEmpty()) {
            "$base?output_profile=$outputProfile"
        } else {
            base
        }
    }

    private suspend fun fetchChannels(token: String, groupNames: Map<Int, String>): List<Channel> {
        val result = mutableListOf<Channel>()
        var nextUrl: String? = "${auth.getServerUrl()}/api/channels/channels/?page_size=500"
        // The 10,000 cap is checked only between pages, so a page that is started is kept whole.
        while (nextUrl != null && result.size < 10_000) {
            val body = httpRequest(nextUrl, "GET", token)
            // Paged responses carry the rows in `results` and the following page
            // in `next`; any other body is read as a bare array.
            val rawRoot: JSONObject? = try {
                JSONObject(body)
            } catch (_: Throwable) {
                null
            }
            // A JSON object without `results` falls through to JSONArray(body), which throws and
            // fails the whole refresh.
            val rawArr: JSONArray = rawRoot?.optJSONArray("results") ?: JSONArray(body)
            for (i in 0 until rawArr.length()) {
                val rawCh = rawArr.getJSONObject(i)
                // getInt throws when `id` is missing, which aborts the fetch rather than skipping
                // the row.
                val backendId = rawCh.getInt("id")
                // Rows without a uuid are skipped, because the stream URL needs it.
                val streamKey = rawCh.optString("uuid").takeIf { it.isNotEmpty() } ?: continue
                // Channels hidden from output are not listed.
                if (rawCh.optBoolean("hidden_from_output", false)) continue
                val name = rawCh.optString("effective_name").ifEmpty { rawCh.optString("name") }
                val streamUrl = buildStreamUrl(streamKey)
                // optInt gives 0 for a missing group id, so such channels get an empty group name
                // unless a group with id 0 exists.
                val groupName = groupNames[rawCh.optInt("channel_group_id")].orEmpty()
                // A positive effective logo id is preferred over logo_id; when neither is
                // positive, logoUrl stays empty.
                val logoId = rawCh.optInt("effective_logo_id").takeIf { it > 0 }
                    ?: rawCh.optInt("logo_id").takeIf { it > 0 }
                val logoUrl =
                    if (logoId != null) "${auth.getServerUrl().trimEnd('/')}/api/channels/logos/$logoId/cache/" else ""
                // This key must match the tvg_id keys that refreshEpg uses in epgByChannel.
                val epgKey = rawCh.optString("effective_tvg_id").ifEmpty { rawCh.optString("tvg_id") }
                result += Channel(name, streamUrl, groupName, logoUrl, epgKey, backendId, streamKey)
            }
            // A JSON null `next` reads as the string "null" and ends the loop, as does a
            // bare-array body, since rawRoot is then null.
            nextUrl = rawRoot?.optString("next")?.takeIf { it.isNotEmpty() && it != "null" }
        }
        // Names are compared in lower case with Locale.ROOT, so "alpha" sorts before "Beta".
        if (result.size > 1) {
            result.sortWith(Comparator { a, b ->
                a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
            })
        }
        return result
    }

    private suspend fun fetchGroups(token: String): Map<Int, String> {
        // Only this one page is read; no `next` link is followed.
        val url = "${auth.getServerUrl()}/api/channels/groups/?page_size=1000"
        val rawArr = parseResultsArray(httpRequest(url, "GET", token))
        val map = mutableMapOf<Int, String>()
        for (i in 0 until rawArr.length()) {
            val rg = rawArr.getJSONObject(i)
            // When two groups share an id, the later one wins.
            map[rg.getInt("id")] = rg.optString("name")
        }
        return map
    }

    private fun parseResultsArray(body: String): JSONArray {
        // Unwrap a `{"results":[...]}` envelope when present, else read a bare array.
        val results: JSONArray? = try {
            JSONObject(body).optJSONArray("results")
        } catch (_: Throwable) {
            null
        }
        return results ?: JSONArray(body)
    }

    private fun parseEpgTime(value: String, fmt: SimpleDateFormat): Long {
        return try {
            // Drop fractional seconds, a "+" offset and a trailing Z; the format parses as UTC.
            val clean = value.substringBefore(".").substringBefore("+").removeSuffix("Z")
            fmt.parse(clean)?.time ?: 0L
        } catch (e: Throwable) {
            0L
        }
    }

    private suspend fun refreshEpg(token: String) {
        status.value = "loading_epg"
        val body = httpRequest("${auth.getServerUrl()}/api/epg/grid/", "GET", token)
        // The grid arrives as `{data: [...]}`, `{results: [...]}` or a bare array.
        val rootObj: JSONObject? = try {
            JSONObject(body)
        } catch (_: Throwable) {
            null
        }
        val arr = rootObj?.optJSONArray("data")
            ?: rootObj?.optJSONArray("results")
            ?: try {
                JSONArray(body)
            } catch (_: Throwable) {
                throw IllegalStateException("unexpected EPG envelope")
            }

        // The formatter is created for each refresh and used only inside it.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val map = HashMap<String, MutableList<Programme>>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val tvgId = p.optString("tvg_id")
            if (tvgId.isEmpty()) continue
            val start = parseEpgTime(p.optString("start_time"), fmt)
            val stop = parseEpgTime(p.optString("end_time"), fmt)
            // Entries with an unparsed start or a zero or negative duration are dropped.
            if (start == 0L || stop <= start) continue
            map.getOrPut(tvgId) { mutableListOf() } += Programme(start, stop, p.optString("title"))
        }
        for (list in map.values) {
            // EpgGuide receives these lists already sorted by start.
            if (list.size > 1) list.sortWith { a, b -> a.start.compareTo(b.start) }
        }
        // Assigned only after the whole map is built, so a failure part way leaves the previous
        // guide in place.
        epgByChannel = map
        lastRefreshed.value = System.currentTimeMillis()
        status.value = ""
    }

    private suspend fun refreshFavorites(token: String) {
        // Response shape is `{"channels": [int, ...]}` — channel `id`s, matched via `backendId`.
        val body = httpRequest("${auth.getServerUrl()}/api/channels/favorites/", "GET", token)
        // A body that is not a JSON object throws here; refreshAll catches it and only logs it.
        val rawRoot = JSONObject(body)
        val arr = rawRoot.optJSONArray("channels") ?: JSONArray()
        val serverIds = mutableListOf<Int>()
        for (i in 0 until arr.length()) {
            serverIds += arr.getInt(i)
        }
        // Replaces the whole set, including any local toggles made while the request was running.
        favoriteIds.value = serverIds.toSet()
    }

    private suspend fun refreshProfiles(token: String) {
        // Names of the active output profiles.
        val arr = parseResultsArray(
            httpRequest("${auth.getServerUrl()}/api/core/outputprofiles/", "GET", token),
        )
        outputProfiles.value = (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // A profile with no is_active field counts as active.
            if (o.optBoolean("is_active", true)) o.optString("name") else null
        }
    }

    private suspend fun httpRequest(url: String, method: String, token: String): String = withContext(
        Dispatchers.IO,
    ) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            val status = conn.responseCode
            // An HTTP status of 400 or more throws with the URL in the message, and no body is
            // read.
            if (status >= 400) throw IllegalStateException("HTTP $status from $url")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Toggle a server-side favorite for [channel].
     */
    fun toggleFavorite(channel: Channel) {
        // A backendId of 0 means the channel has no server id, so there is nothing to toggle.
        if (channel.backendId == 0) return
        scope.launch {
            runCatching {
                // Without a token the toggle ends silently, with no log.
                val token = auth.refreshToken() ?: return@launch
                // POST or DELETE is chosen from the local set as it stands when the coroutine
                // runs.
                val isFav = favoriteIds.value.contains(channel.backendId)
                val url = "${auth.getServerUrl()}/api/channels/favorites/${channel.backendId}/"
                val method = if (isFav) "DELETE" else "POST"
                httpRequest(url, method, token)
                // Reflect the change locally.
                favoriteIds.value = if (isFav) favoriteIds.value - channel.backendId
                else favoriteIds.value + channel.backendId
            }.onFailure { Log.w("DispatcharrRepo", "favorite toggle failed", it) }
        }
    }

    fun getProgramsWithin(channel: Channel, windowMs: Long): List<Programme> {
        val now = System.currentTimeMillis()
        // The window runs from now to now + windowMs; a channel without guide data passes null to
        // EpgGuide.
        return EpgGuide.programsWithin(epgByChannel[channel.tvgId], now, now + windowMs)
    }

    fun getNowPlaying(channel: Channel): NowNext = EpgGuide.nowNext(epgByChannel[channel.tvgId])

    /** Re-derive every cached stream URL. */
    fun applyStreamUrls() {
        // Only the stream URL is rebuilt, from each channel's streamKey; the stored cache in
        // preferences is not rewritten here.
        channels.value = channels.value.map { it.copy(it.name, buildStreamUrl(it.streamKey), it.group, it.logo, it.tvgId, it.backendId, it.streamKey) }
    }

    fun refreshAll(onDone: (Result<Int>) -> Unit) {
        scope.launch {
            val result = runCatching {
                status.value = "loading_channels"
                Log.i("DispatcharrRepo", "refresh start (loggedIn=${auth.hasRefreshToken()})")
                val token = auth.refreshToken() ?: throw IllegalStateException("not logged in")
                // Groups load first, because each channel row only carries a group id.
                val groups = fetchGroups(token)
                val list = fetchChannels(token, groups)
                channels.value = list
                // The cache is written only after a fetch that succeeds.
                prefs.edit().putString("channels_cache", Channel.companion.toJsonArray(list).toString()).apply()
                // Favorites, profiles and EPG load in the background; their
                // failures are only logged.
                launch {
                    runCatching { refreshFavorites(token) }.onFailure {
                        Log.w("DispatcharrRepo", "favorites failed: ${it.javaClass.simpleName}: ${it.message?.take(120)}")
                    }
                }
                launch {
                    runCatching { refreshProfiles(token) }.onFailure {
                        Log.w("DispatcharrRepo", "profiles failed: ${it.javaClass.simpleName}: ${it.message?.take(120)}")
                    }
                }
                launch {
                    runCatching { refreshEpg(token) }.onFailure {
                        Log.w("DispatcharrRepo", "epg failed: ${it.javaClass.simpleName}: ${it.message?.take(160)}")
                        // The guide stays as it was; the load itself is over.
                        if (status.value == "loading_epg") status.value = ""
                    }
                }
                // The result counts channels only; the three background loads may still be running
                // when onDone is called.
                list.size
            }
            result.onFailure {
                Log.w("DispatcharrRepo", "refresh failed: ${it.javaClass.simpleName}: ${it.message?.take(160)}")
            }
            status.value = if (result.isSuccess) "" else "channels_error"
            // onDone is called on an IO dispatcher thread, on both success and failure.
            onDone(result)
        }
    }
}
