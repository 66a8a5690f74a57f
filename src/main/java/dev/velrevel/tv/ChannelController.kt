/*
 * Holds the Compose-observable state for a TV app's screens, setup, team tracking and playback,
 * and routes each action to either the generic source repository or the dispatcharr repository,
 * depending on sourceMode. Channel lists, programme lookups and refreshes all switch on
 * sourceMode, so changeSourceMode redirects every later read. playChannel and closePlayer share
 * stoppedUrl, stoppedAtMillis and the main-thread handler to hold off re-tuning a stream that was
 * just stopped. refreshState copies the player's status, position and tracks into observable
 * fields each time it is called. Shared preferences keep the source mode, the output profile and
 * the chosen teams across launches.
 */
package dev.velrevel.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import device.auth.DeviceAuthClient
import app.bundesliga.ChannelRepository
import app.bundesliga.ClubCatalog
import bundesliga.EpgCache
import app.bundesliga.NowNext
import app.bundesliga.PlaceholderTitles
import app.bundesliga.Programme
import app.bundesliga.SourceRepository
import m3u.Channel
import media.player.PlayerController

class ChannelController(
    private val context: Context,
    val player: PlayerController,
    val source: SourceRepository,
    val auth: DeviceAuthClient,
    val dispatcharr: ChannelRepository,
) {

    enum class Screen { WELCOME, LIVE, SETTINGS, ADVANCED }
    enum class SourceMode { GENERIC, DISPATCHARR }

    /**
     * A private preferences file whose keys are "source_mode", "output_profile" and "teams".
     */
    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val epgCache = EpgCache(context)

    /**
     * Starts on LIVE; init switches it to WELCOME when there is neither a refresh token nor an M3U
     * URL.
     */
    var screen: Screen by mutableStateOf(Screen.LIVE)
    var isPlayerOpen by mutableStateOf(false)
    var status by mutableStateOf("idle")
    var currentChannel: Channel? by mutableStateOf(null)
    /** Raised when the status, the airing programme or the error state changes. */
    var overlayVisible by mutableStateOf(true)
    var remoteMessage by mutableStateOf<String?>(null)

    // ── Player state ──────────────────────────────────────────────────────────
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var isLive by mutableStateOf(false)
    var showFavorites by mutableStateOf(false)

    // ── Teams & navigation ────────────────────────────────────────────────────
    var selectedGroup by mutableStateOf<String?>(null)
    var selectedTeam by mutableStateOf<String?>(null)
    /**
     * loadSavedTeams reads prefs, which works because prefs is declared, and so initialised, above
     * this property.
     */
    var teams by mutableStateOf(loadSavedTeams())
        private set
    var audioTracks by mutableStateOf<List<PlayerController.AudioTrack>>(emptyList())
        private set
    var typedDigits by mutableStateOf("")
    var isPlaying by mutableStateOf(true)
    var lastChannel by mutableStateOf<Channel?>(null)
    var focusCurrentChannel by mutableStateOf(false)
    /**
     * Changed only by showOverlay.
     */
    var interactionCount by mutableLongStateOf(0L)
        private set

    // ── Setup ─────────────────────────────────────────────────────────────────
    enum class SetupStep { WAIT_PHONE, WAIT_URL, WAIT_LOGIN, DONE }
    var setupStep by mutableStateOf(SetupStep.WAIT_PHONE)
    var loginCode by mutableStateOf("")

    enum class ErrorKind { NONE, OFFLINE, SERVER, RELOGIN }
    var errorState by mutableStateOf(ErrorKind.NONE)
    var updateVersion by mutableStateOf<String?>(null)

    // ── Internal ──────────────────────────────────────────────────────────────
    private var stoppedUrl = ""
    private var stoppedAtMillis = 0L
    private var lastAiringTitle: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A missing key, or any stored value other than "dispatcharr", gives GENERIC.
     */
    var sourceMode by mutableStateOf(
        if (prefs.getString("source_mode", "generic") == "dispatcharr") SourceMode.DISPATCHARR
        else SourceMode.GENERIC
    )
        private set

    /** True only when a network with internet is active. */
    val isOnline: Boolean get() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network, the capabilities lookup yields null and the getter
        // returns false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── Delegated accessors ───────────────────────────────────────────────────
    val profileName: String get() = dispatcharr.outputProfile

    /**
     * Read afresh on each access, so it always reflects the current mode and the latest list held
     * by that repository.
     */
    val sourceChannels: List<Channel>
        get() = when (sourceMode) {
            SourceMode.GENERIC -> source.channels.value
            SourceMode.DISPATCHARR -> dispatcharr.channels.value
        }

    // ── Init ──────────────────────────────────────────────────────────────────
    init {
        // Set before the refresh below is started.
        dispatcharr.outputProfile = prefs.getString("output_profile", "") ?: ""
        // WELCOME wins when neither a token nor an M3U URL exists; in generic mode, nothing is
        // fetched here.
        when {
            !auth.hasRefreshToken() && source.m3uUrl.isEmpty() -> screen = Screen.WELCOME
            sourceMode == SourceMode.DISPATCHARR && auth.hasRefreshToken() ->
                dispatcharr.refreshAll { result ->
                    applyResult(result)
                }
        }
    }

    // ── Auth & sign-in ────────────────────────────────────────────────────────
    fun applyResult(result: Result<Int>) {
        // Any success clears the error, whatever the count.
        result.onSuccess {
            errorState = ErrorKind.NONE
        }.onFailure { err ->
            if (err.message == "not logged in") { errorState = ErrorKind.RELOGIN; return }
            // Other failures are ignored while channels are listed, so a failed refresh keeps the
            // old list without an error screen.
            if (sourceChannels.isNotEmpty()) return
            errorState = when {
                err.message == "not logged in" -> ErrorKind.RELOGIN
                // OFFLINE or SERVER is chosen from connectivity at the moment the failure is
                // handled.
                !isOnline -> ErrorKind.OFFLINE
                else -> ErrorKind.SERVER
            }
        }
    }

    fun changeSourceMode(mode: SourceMode) {
        sourceMode = mode
        // Stored with the same strings that the sourceMode initialiser reads back.
        prefs.edit().putString("source_mode", if (mode == SourceMode.DISPATCHARR) "dispatcharr" else "generic").apply()
        if (mode == SourceMode.DISPATCHARR && auth.hasRefreshToken())
            dispatcharr.refreshAll { result -> applyResult(result) }
    }

    fun refresh() {
        when (sourceMode) {
            // Generic refreshes bypass applyResult, so errorState is left as it was.
            SourceMode.GENERIC -> source.refreshChannels()
            SourceMode.DISPATCHARR -> dispatcharr.refreshAll { result -> applyResult(result) }
        }
    }

    fun logOut() {
        // Only the stored set is removed; a later controller finds none and falls back to
        // clubsForUser.
        prefs.edit().remove("teams").apply()
        selectedTeam = null
        auth.clearSession()
        errorState = ErrorKind.NONE
        setupStep = SetupStep.WAIT_PHONE
        loginCode = ""
        screen = Screen.WELCOME
    }

    // ── Teams ─────────────────────────────────────────────────────────────────
    fun toggleTeam(key: String): Boolean {
        // At most three teams. With {A, B, C}, toggling D returns false and changes nothing, while
        // toggling B removes it and returns true.
        if (key !in teams && teams.size >= 3) return false
        teams = if (key in teams) teams - key else teams + key
        prefs.edit().putStringSet("teams", teams).apply()
        // Drops the selection when the selected team was just removed.
        if (selectedTeam == key && key !in teams) selectedTeam = null
        return true
    }

    fun findMatches(key: String): List<Pair<Channel, TeamHit>> {
        val club = ClubCatalog.INSTANCE.findClub(key) ?: return emptyList()
        val now = System.currentTimeMillis()
        // Milliseconds left until the next midnight that ClubCatalog reports. For example, at
        // 21:00 the horizon is three hours.
        val horizon = ClubCatalog.INSTANCE.nextMidnightAfter(now) - now
        val broadcast = sourceChannels.filter { ClubCatalog.INSTANCE.isBroadcastGroup(it.group) }
        // Keeps only channels with at least one non-placeholder programme matching the club.
        // TeamHit holds the first match in the repository's order, plus how many more there are.
        // The result is ordered by that first match's start.
        return broadcast.mapNotNull { ch ->
            val teamShows = loadProgrammes(ch, horizon)
                .filter { !PlaceholderTitles.isPlaceholderTitle(it.title) && club.matches(it.title) }
            val first = teamShows.firstOrNull() ?: return@mapNotNull null
            ch to TeamHit(first, teamShows.size - 1)
        }.sortedWith { a, b -> a.second.programme.start compareTo b.second.programme.start }
    }

    private fun loadProgrammes(ch: Channel, horizon: Long): List<Programme> =
        when (sourceMode) {
            SourceMode.GENERIC -> source.getUpcomingPrograms(ch, horizon)
            SourceMode.DISPATCHARR -> dispatcharr.getProgramsWithin(ch, horizon)
        }

    data class TeamSignal(val urgency: Urgency, val kickOff: Long)
    /**
     * further counts the matching programmes on the channel beyond the one held in programme.
     */
    data class TeamHit(val programme: Programme, val further: Int)
    enum class Urgency { NONE, SOON, LIVE }

    /**
     * Scans every hit and returns LIVE at the first one airing now, with start inclusive and stop
     * exclusive. Otherwise it returns SOON for the earliest start within the next 30 minutes, or
     * NONE. With now at 20:00, starts at 20:10 and 20:25 give SOON at 20:10.
     */
    fun selectSignal(matches: List<Pair<Channel, TeamHit>>): TeamSignal {
        val now = System.currentTimeMillis()
        // Zero marks that no upcoming start has been found yet.
        var soonest = 0L
        for ((_, hit) in matches) {
            val p = hit.programme
            if (now in p.start..<p.stop) return TeamSignal(Urgency.LIVE, p.start)
            if (p.start in now..(now + 30 * 60_000L)) {
                if (soonest == 0L || p.start < soonest) soonest = p.start
            }
        }
        return if (soonest > 0L) TeamSignal(Urgency.SOON, soonest)
        else TeamSignal(Urgency.NONE, 0L)
    }

    private fun loadSavedTeams(): Set<String> {
        val saved = prefs.getStringSet("teams", null)
        // The saved set is copied. Without a saved set, the catalogue's clubs for the username are
        // used.
        return saved?.toSet() ?: (ClubCatalog.INSTANCE.clubsForUser(auth.getUsername()) as List<String>).toSet()
    }

    // ── Channel cycling ───────────────────────────────────────────────────────
    fun cycleChannel(direction: Int) {
        val available = sourceChannels
        if (available.isEmpty()) return
        val idx = available.indexOfFirst { it.url == currentChannel?.url }
        // Wraps around at both ends. With five channels, index 0 and direction -1 give (0 - 1 + 5)
        // % 5 = 4. When the current channel is not in the list, the first channel plays.
        val next = if (idx >= 0) (idx + direction + available.size) % available.size else 0
        playChannel(available[next])
    }

    fun showOverlay() {
        overlayVisible = true
        // The counter changes on each call, so observers see a new value even when the overlay was
        // already visible.
        interactionCount++
    }

    fun playChannel(ch: Channel) {
        // Kept after closePlayer, unlike currentChannel.
        lastChannel = ch
        currentChannel = ch
        isPlayerOpen = true
        // For example, if the stop happened 1000 ms ago, the same URL is loaded after 1500 ms. A
        // negative wait, from the clock moving back, loads at once.
        val wait = System.currentTimeMillis() - stoppedAtMillis
        // This clears every pending callback on the handler, so a held-off load of an earlier tune
        // never fires.
        mainHandler.removeCallbacksAndMessages(null)
        // Tuning the channel that was just stopped waits until 2.5 s have passed since the stop.
        if (ch.url == stoppedUrl && wait in 0..2499) {
            status = "reconnecting"
            mainHandler.postDelayed({ player.load(ch.url, ch.name, ch.group) }, 2500L - wait)
        } else {
            player.load(ch.url, ch.name, ch.group)
        }
    }

    fun closePlayer() {
        // True once any channel has been played, because lastChannel is never cleared.
        focusCurrentChannel = lastChannel != null
        // Cancels a held-off load, so a closed player does not start playing again.
        mainHandler.removeCallbacksAndMessages(null)
        // Recorded for playChannel's same-channel delay check.
        stoppedUrl = currentChannel?.url ?: ""
        stoppedAtMillis = System.currentTimeMillis()
        player.reset()
        isPlayerOpen = false
        currentChannel = null
    }

    // ── Playback ──────────────────────────────────────────────────────────────
    fun nowNext(channel: Channel): NowNext {
        return when (sourceMode) {
            SourceMode.GENERIC -> source.getCurrentProgram(channel)
            SourceMode.DISPATCHARR -> dispatcharr.getNowPlaying(channel)
        }
    }

    fun refreshState() {
        val oldStatus = status
        status = player.getStatus()
        // Shows the overlay on every status transition.
        if (status != oldStatus) overlayVisible = true
        isLive = player.player.isCurrentMediaItemLive
        // Negative positions and durations, such as an unknown duration, are shown as zero.
        positionMs = player.player.currentPosition.coerceAtLeast(0L)
        durationMs = player.player.duration.coerceAtLeast(0L)
        audioTracks = player.getAudioTracks()
        // Looks up the current programme on every call, through the repository for the active
        // mode.
        val airingTitle = currentChannel?.let { nowNext(it).now }?.title
        // A null lastAiringTitle means the first title seen is not counted as a change.
        if (isPlayerOpen && airingTitle != null && lastAiringTitle != null && airingTitle != lastAiringTitle)
            overlayVisible = true
        lastAiringTitle = airingTitle
        // The player closes by itself only when it has no media and is neither failing nor
        // reconnecting.
        if (!player.hasMedia() && isPlayerOpen && player.errorMessage == null && !player.reconnecting) {
            isPlayerOpen = false
            currentChannel = null
        }
        // Keeps the overlay shown for as long as the player reports an error or is reconnecting.
        if (player.errorMessage != null || player.reconnecting) overlayVisible = true
    }

    fun cycleAudioTrack(direction: Int) {
        val tracks = audioTracks
        // Fewer than two tracks leaves nothing to cycle.
        if (tracks.size < 2) return
        // When no track is marked as selected, index 0 is treated as current. With three tracks,
        // index 2 and direction +1 select index 0.
        val currentIdx = tracks.indexOfFirst { it.selected }.coerceAtLeast(0)
        player.selectAudioTrack((currentIdx + direction + tracks.size) % tracks.size)
        // Re-reads the tracks so the selected flags match the player.
        audioTracks = player.getAudioTracks()
    }

    fun applyOutputProfile(value: String) {
        dispatcharr.outputProfile = value
        prefs.edit().putString("output_profile", value).apply()
        // Runs after the new profile is stored on the repository and saved to preferences.
        dispatcharr.applyStreamUrls()
    }

    fun retry() { player.reconnect() }
}
