/*
 * Hosts the TV app's main activity. onCreate builds a ChannelController around a PlayerController,
 * SourceRepository, DeviceAuthClient and ChannelRepository, starts a TvServer with this activity
 * as its callbacks, and hands the controller to the Compose UI. Phone requests arrive through the
 * ServerCallbacks overrides, which read or change the controller and then answer with JSON or push
 * fresh state and guide data back through the server. Remote keys go through onKeyDown, where
 * digits build a channel number and other keys drive the open player. Timed work (state polling,
 * digit commit, delayed guide push) runs on one main-looper handler, which onDestroy clears before
 * stopping the server and releasing the player.
 */
package dev.velrevel.tv

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.bundesliga.ChannelRepository
import app.bundesliga.ClubCatalog
import app.bundesliga.SourceRepository
import app.bundesliga.TeamFilter
import server.TvServer
import app.ui.settings.VelrevelApp
import app.update.UpdateChecker
import device.auth.DeviceAuthClient
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.launch
import m3u.Channel
import media.player.PlayerController

/**
 * Einstieg: baut Controller, Player und den App-Server, prüft Updates
 * regelmäßig und verdrahtet das Remote-Verhalten.
 *
 * Die Bildschirme selbst liefert [VelrevelApp].
 */
class MainActivity : ComponentActivity(), TvServer.ServerCallbacks {
    /**
     * Assigned in onCreate before the server starts, because every server callback below reads it.
     */
    private lateinit var state: ChannelController
    private lateinit var server: TvServer
    private lateinit var audioManager: AudioManager
    /**
     * Bound to the main looper, so polling, digit commits and delayed guide pushes all run on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Passed to PlayerController as its callback. It keeps the screen on only while the status is
     * "playing" or "buffering", and it starts or stops the 2-second poll to match.
     */
    private fun refreshPlaybackState() {
        state.refreshState()
        val keepAwake = state.status == "playing" || state.status == "buffering"
        window.decorView.keepScreenOn = keepAwake
        // Removing first guarantees at most one pollRunnable is queued, however often this is
        // called.
        handler.removeCallbacks(pollRunnable)
        if (keepAwake) handler.postDelayed(pollRunnable, 2000L)
        server.pushState()
    }

    /**
     * Once posted, it reposts itself every 2000 ms. It stops only when refreshPlaybackState
     * removes it or onDestroy clears the handler.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            state.refreshState(); server.pushState(); handler.postDelayed(this, 2000L)
        }
    }

    // ── Remote: Kanalnummern ────────────────────────────────────────────────
    private val commitRunnable = Runnable { tuneToPendingNumber() }

    /**
     * state.typedDigits is the typed-digit buffer, capped at MAX_DIGITS. Each digit restarts the
     * 1800 ms commit timer.
     */
    private fun appendDigit(digit: Int) {
        if (state.typedDigits.length >= MAX_DIGITS) return
        state.typedDigits = state.typedDigits + digit
        handler.removeCallbacks(commitRunnable)
        val num = state.typedDigits.toIntOrNull() ?: return tuneToPendingNumber()
        // Commits at once when no further digit could still reach a valid channel. With 25
        // channels, typing 3 gives 30 > 25 and tunes channel 3 immediately, while typing 2 gives
        // 20 <= 25 and waits 1800 ms for a second digit.
        if (num * 10 > state.sourceChannels.size) tuneToPendingNumber()
        else handler.postDelayed(commitRunnable, 1800L)
    }

    private fun tuneToPendingNumber() {
        handler.removeCallbacks(commitRunnable)
        // The number is 1-based, so 1 plays sourceChannels[0]. 0 or a number beyond the list plays
        // nothing, but the buffer is still cleared.
        val idx = state.typedDigits.toIntOrNull()
        state.typedDigits = ""
        if (idx != null) state.sourceChannels.getOrNull(idx - 1)?.let(state::playChannel)
    }

    // ── Server-Callbacks ────────────────────────────────────────────────────
    override fun isWelcomeScreen(): Boolean = state.screen == ChannelController.Screen.WELCOME

    override fun submitUrl(url: String) {
        // Ignored outside the welcome screen or for a blank URL, so a repeated submit cannot
        // restart onboarding once the app is live.
        if (state.screen != ChannelController.Screen.WELCOME || url.isBlank()) return
        state.setupStep = ChannelController.SetupStep.WAIT_URL
        lifecycleScope.launch {
            try {
                // 1) Server-Adresse prüfen
                state.auth.fetchServerConfig(url.trim())
                // 2) Anmelde-Code holen und dem Handy präsentieren
                val session = state.auth.startDeviceFlow()
                state.loginCode = session.userCode
                state.setupStep = ChannelController.SetupStep.WAIT_LOGIN
                server.showLoginCode(session.verificationUriComplete, session.userCode)
                // 3) Freigabe abwarten, bis der Code abläuft
                val deadline = System.currentTimeMillis() + session.expiresInSeconds * 1000L
                while (System.currentTimeMillis() < deadline) {
                    kotlinx.coroutines.delay(session.intervalSeconds * 1000L)
                    // Rechecked after the delay so that no poll is sent once the code has expired.
                    if (System.currentTimeMillis() >= deadline) break
                    when (val poll = state.auth.pollForToken(session)) {
                        is DeviceAuthClient.PollResult.Success -> {
                            state.setupStep = ChannelController.SetupStep.DONE
                            server.showLoginSuccess(); state.changeSourceMode(ChannelController.SourceMode.DISPATCHARR)
                            // The 1.5 s pause leaves the success message visible before the screen
                            // switches to LIVE.
                            kotlinx.coroutines.delay(1500); state.screen = ChannelController.Screen.LIVE
                            return@launch
                        }
                        DeviceAuthClient.PollResult.Denied -> {
                            server.showError("Anmeldung abgelehnt — bitte erneut versuchen")
                            state.setupStep = ChannelController.SetupStep.WAIT_PHONE
                            state.loginCode = ""
                            return@launch
                        }
                        // Pending keeps the loop going until the next interval.
                        DeviceAuthClient.PollResult.Pending -> {}
                    }
                }
                server.showError("Anmeldecode abgelaufen — bitte erneut versuchen")
                state.setupStep = ChannelController.SetupStep.WAIT_PHONE
            } catch (e: Exception) {
                // Only the exception class name is logged.
                Log.w("Onboarding", "configure failed: ${e.javaClass.simpleName}")
                server.showError("Server nicht erreichbar oder ohne Anmeldung")
                state.setupStep = ChannelController.SetupStep.WAIT_PHONE
            }
        }
    }

    // ── Server-Callbacks (Quellen) ────────────────────────────────────────────
    override fun loadPlaylist(url: String) {
        // The existing epgUrl is passed along unchanged. The result is posted to the main handler
        // so it is handled on the UI thread.
        state.source.load(url, state.source.epgUrl) { result -> handler.post { handleResultOnMain(result) } }
    }

    /**
     * A success value triggers a guide push, and a failure shows the localized
     * source_update_failed text to the phone.
     */
    private fun handleResultOnMain(result: Result<Int>) {
        result.getOrNull()?.let {
            // Quelle umgestellt → Kanalliste/Guide neu
            server.pushGuide()
        }
        result.exceptionOrNull()?.let { server.showError(getString(R.string.source_update_failed)) }
    }

    override fun play() = state.player.resume()
    override fun pause() = state.player.pause()
    override fun togglePlayPause() = state.player.togglePlayPause()
    /**
     * Also shows the overlay so the new position is visible on the TV.
     */
    override fun seekBy(offset: Long) { state.player.seekBy(offset); state.overlayVisible = true }
    override fun setVolumeFraction(fraction: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The fraction is scaled to the stream's range, truncated and clamped. With max 15, 0.5
        // gives 7 and 1.2 gives 18, which clamps to 15. Flags 0 means no system volume UI is
        // shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (fraction * max).toInt().coerceIn(0, max), 0)
        server.pushState()
    }

    override fun getChannels(): List<Channel> = state.sourceChannels
    override fun getPlaylistUrl(): String = state.source.m3uUrl
    /**
     * Plays an ad-hoc stream from the phone. The remaining Channel constructor fields are filled
     * with empty strings and 0.
     */
    override fun playStream(url: String, name: String, group: String) = state.playChannel(Channel(name, url, group, "", "", 0, ""))
    override fun stopPlayback() = state.closePlayer()
    override fun updateStatus(code: Int, message: String?) {
        // If code is 0 the remote message is cleared, even when a message was also given.
        if (message != null) state.remoteMessage = message
        // A nonzero code with a null message leaves the current message unchanged.
        if (code == 0) state.remoteMessage = null
    }

    // ── Player-Status & Audiospuren ─────────────────────────────────────────
    override fun getPlayerStatusJson(): JSONObject {
        // Volume is reported as a 0–1 fraction. For example, 6 of 15 gives 0.4, and a max of 0
        // reports 0.0 instead of dividing by zero.
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val player = state.player
        return JSONObject()
            .put("state", player.getStatus()).put("channel", player.title).put("group", player.group)
            .put("live", player.player.isCurrentMediaItemLive).put("seekable", player.player.isCurrentMediaItemSeekable)
            .put("position", player.player.currentPosition.coerceAtLeast(0L)).put("duration", player.player.duration.coerceAtLeast(0L))
            .put("volume", if (max > 0) current.toDouble() / max else 0.0)
            .put("error", player.errorMessage ?: "").put("reconnecting", player.reconnecting)
            .put("audioTracks", JSONArray().apply { state.audioTracks.forEach { put(it.label) } })
            .put("audioSelected", state.audioTracks.indexOfFirst { it.selected })
    }

    override fun selectAudioTrack(index: Int) {
        // A negative index is ignored. Otherwise the state is refreshed before pushing so that
        // audioTracks reflects the new selection.
        if (index < 0) return
        state.player.selectAudioTrack(index)
        state.refreshState(); state.overlayVisible = true; server.pushState()
    }

    // ── Programm & Favoriten ──────────────────────────────────────────────────
    override fun getGuideStateJson(): JSONObject {
        val nowNext = JSONArray()
        // There is one entry per source channel in list order, so an entry's index matches the
        // channel's index. A channel without a current programme yields "" and 0.
        for (channel in state.sourceChannels) {
            val programs = state.nowNext(channel)
            nowNext.put(JSONObject()
                .put("now", programs.now?.title ?: "")
                .put("start", programs.now?.start ?: 0L)
                .put("stop", programs.now?.stop ?: 0L)
                .put("next", programs.next?.title ?: ""))
        }
        val favorites = JSONArray()
        for (id in state.dispatcharr.favoriteIds.value) favorites.put(id)
        val teams = JSONArray()
        // Only catalog clubs whose key is in state.teams are listed, in catalog order, each with
        // its matching channel broadcasts.
        for (club in (ClubCatalog.INSTANCE.clubs as List<TeamFilter>).filter { it.key in state.teams }) {
            val entries = JSONArray()
            for ((channel, match) in state.findMatches(club.key)) {
                entries.put(JSONObject().put("channel", channel.name).put("url", channel.url).put("group", channel.group)
                    .put("title", match.programme.title).put("start", match.programme.start).put("stop", match.programme.stop).put("further", match.further))
            }
            teams.put(JSONObject().put("key", club.key).put("label", club.label).put("name", club.fullName).put("entries", entries))
        }
        return JSONObject().put("nowNext", nowNext).put("favorites", favorites).put("teams", teams)
            .put("favoritesSupported", state.sourceMode == ChannelController.SourceMode.DISPATCHARR)
    }

    override fun toggleFavorite(channelId: Int) {
        // An id that matches no channel's backendId is ignored.
        val channel = state.sourceChannels.find { it.backendId == channelId } ?: return
        state.dispatcharr.toggleFavorite(channel)
        // The guide is pushed 800 ms after the toggle rather than at once.
        handler.postDelayed({ server.pushGuide() }, 800)
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val auth = DeviceAuthClient(this)
        // The controller is built before the server because the server is constructed with this
        // activity, whose callbacks read state.
        state = ChannelController(this, PlayerController(this) { refreshPlaybackState() }, SourceRepository(this), auth, ChannelRepository(this, auth))
        server = TvServer(this, this)
        // start() runs before serverUrl() is read; the controller keeps no server URL (the
        // welcome screen asks setup.SetupServer for the address), so it is only logged.
        server.start(); Log.i("MainActivity", "phone page at ${server.serverUrl()}")
        setContent { VelrevelApp(state) }
        // Regelmäßig nach Updates suchen — automatisch, ohne Nutzer-Aktion
        lifecycleScope.launch { while (true) { UpdateChecker.checkForUpdate(state); kotlinx.coroutines.delay(6 * 60 * 60 * 1000L) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing all pending runnables first keeps polling, digit commits and delayed guide
        // pushes from touching the server after it stops.
        handler.removeCallbacksAndMessages(null)
        server.stop(); state.player.release()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Ziffern 0–9 → direkt tunen (im Onboarding/Advanced-Modus aus).
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && state.screen != ChannelController.Screen.WELCOME && state.screen != ChannelController.Screen.ADVANCED) {
            // Key codes 0–9 are consecutive, so subtracting KEYCODE_0 yields the digit. Returning
            // true consumes the key.
            appendDigit(keyCode - KeyEvent.KEYCODE_0); return true
        }
        // All other keys are handled here only while state.isPlayerOpen; otherwise they get
        // default handling.
        if (!state.isPlayerOpen) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_DPAD_LEFT ->
                if (state.player.player.isCurrentMediaItemSeekable) seekBy(-10L) else state.showOverlay()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (state.player.player.isCurrentMediaItemSeekable) seekBy(10L) else state.showOverlay()
            KeyEvent.KEYCODE_MEDIA_PLAY -> state.player.resume()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> state.player.pause()
            // Up moves to the previous channel (-1) and down to the next (+1).
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> state.cycleChannel(-1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> state.cycleChannel(1)
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> state.player.togglePlayPause()
            KeyEvent.KEYCODE_MEDIA_STOP -> state.closePlayer()
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> state.showOverlay()
            // The first Back only clears overlayVisible; the next one calls closePlayer.
            KeyEvent.KEYCODE_BACK -> if (state.overlayVisible) state.overlayVisible = false else state.closePlayer()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Every handled player key is consumed, while unhandled keys returned default handling
        // above.
        return true
    }

    /**
     * Playback pauses whenever the activity is no longer visible.
     */
    override fun onStop() { super.onStop(); state.player.pause() }

    companion object {
        /**
         * This caps typed channel numbers at 9999. Further digits are ignored until the buffer is
         * committed.
         */
        private const val MAX_DIGITS = 4
    }
}
