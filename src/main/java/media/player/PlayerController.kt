package media.player

import D3.g_2
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import k1.C_2
import k1.I_2
import k1.N_2
import k1.P_2
import k1.Z_2
import k1.e0_2
import k1.w_2
import r2.r_2
import z3.a_2

/**
 * Owns the ExoPlayer and its session, retries failed loads on a fixed delay
 * schedule and reports every state change through [onChanged].
 */
class PlayerController(context: Context, private val onChanged: a_2) {

    /** The ExoPlayer instance driving the in-app output. */
    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    private val castManager: r_2 = r_2
        .b_2(context, player)
        .c("velrevel")
        .b()

    /** Display name of the loaded/selected asset. */
    var title: String = ""
        private set
    /** Group label of the loaded/selected asset. */
    var group: String = ""
        private set
    /** Non-null while the player is in a terminal error state. */
    var errorMessage: String? = null
        private set
    /** True while a retry or a manual reconnect is in progress. */
    var reconnecting: Boolean = false
        private set

    /**
     * Indexes RETRY_DELAYS_MS; load, reconnect and reset set it back to 0 so a new source gets the
     * full schedule.
     */
    private var retryIndex: Int = 0
    private var currentUrl: String = ""
    /** Time of the last [load] call in milliseconds. */
    private var loadStartedAt: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingRetry: Runnable? = null

    init {
        // Each player event only notifies onChanged; callers read the new state back through the
        // getters.
        player.q0(object : P_2.d_2 {
            override fun t0(value: Boolean) {
                onChanged.c()
            }

            override fun U(value: Int) {
                onChanged.c()
            }

            override fun i0(tracks: e0_2) {
                onChanged.c()
            }

            override fun F(error: N_2) {
                // Retry with the next delay while attempts remain; afterwards
                // report the stream as unreachable.
                if (retryIndex < RETRY_DELAYS_MS.size && currentUrl.isNotEmpty()) {
                    // Errors in a row wait 1 s, 3 s and 8 s before retrying; the fourth error in a
                    // row reports "unreachable".
                    val delay = RETRY_DELAYS_MS[retryIndex]
                    retryIndex++
                    reconnecting = true
                    onChanged.c()
                    scheduleRetry(delay)
                } else {
                    reconnecting = false
                    errorMessage = "unreachable"
                    onChanged.c()
                }
            }
        })
    }

    /** Load the given stream URL and start playback. */
    fun load(url: String, name: String, group: String) {
        // An empty URL leaves the current playback and state untouched.
        if (url.isEmpty()) return
        // prepareAndPlay reads currentUrl when it runs, so a retry left pending would reload the
        // new source a second time.
        cancelPendingRetry()
        errorMessage = null
        reconnecting = false
        retryIndex = 0
        currentUrl = url
        loadStartedAt = System.currentTimeMillis()
        // An empty name falls back to the URL, which also becomes the media item's title.
        title = name.ifEmpty { url }
        this.group = group

        val mediaItem = C_2.c_2()
            .i(url)
            .d(I_2.b_2().o0(this.title).I())
            .a()
        player.P(mediaItem)
        player.e()
        player.h()
    }

    /** Toggle between playing and paused. No-op when nothing is loaded. */
    fun togglePlayPause() {
        if (!hasMedia()) return
        if (player.F()) pause() else resume()
    }

    /** Reload the current source from scratch, resetting retry state. */
    fun reconnect() {
        // Without a prior load there is nothing to reload.
        if (currentUrl.isEmpty()) return
        cancelPendingRetry()
        retryIndex = 0
        errorMessage = null
        reconnecting = true
        onChanged.c()
        player.P(C_2.c(currentUrl))
        player.e()
        player.h()
    }

    /** Pause the local ExoPlayer. */
    fun pause() {
        player.s(false)
    }

    /** Resume playback if media is loaded; in playback state 4 seek to the default position first. */
    fun resume() {
        if (!hasMedia()) return
        if (player.c() == 4) player.b0()
        player.h()
    }

    /** Stop playback and clear UI-facing state. */
    fun reset() {
        cancelPendingRetry()
        reconnecting = false
        player.d()
        player.H()
        title = ""
        group = ""
        errorMessage = null
        retryIndex = 0
        currentUrl = ""
        onChanged.c()
    }

    /** True when the player has media items and its playback state is not 1. */
    fun hasMedia(): Boolean = player.G0() > 0 && player.c() != 1

    /** Discrete playback status suitable for simple UI affordances. */
    fun getStatus(): String = when {
        // The error and reconnect flags take precedence over the player's own state, so a failed
        // stream always reads as "error".
        errorMessage != null -> "error"
        reconnecting -> "reconnecting"
        player.c() == 2 -> "buffering"
        player.c() == 3 && player.F() -> "playing"
        player.c() == 3 -> "paused"
        else -> "idle"
    }

    /** Seek relative to the current position (negative values rewind). */
    fun seekBy(seconds: Long) {
        if (!hasMedia() || !player.G()) return
        val duration = player.A0()
        val target = g_2.e(player.W0() + seconds * 1000, 0L)
        // A duration of 0 or less leaves the target unbounded above.
        val clamped = if (duration > 0) g_2.i(target, duration) else target
        player.q(clamped)
    }

    /** UI-facing summary of an audio track entry: its label and whether it is selected. */
    data class AudioTrack(val label: String, val selected: Boolean)

    /**
     * Enumerate available audio tracks with de-duplicated labels. The label falls
     * back from the track name to the German display name of its language and
     * then to a numbered "Ton" entry.
     */
    fun getAudioTracks(): List<AudioTrack> {
        val result = mutableListOf<AudioTrack>()
        val seen = mutableSetOf<String>()

        player.M().a().filter { group ->
            group.d() == 1
        }.forEach { group ->
            for (i in 0 until group.a) {
                if (!group.i(i)) continue
                val format: w_2 = group.c(i)
                val label: String =
                    format.b ?: format.d?.let { code ->
                        Locale(code).getDisplayLanguage(Locale.GERMAN)
                            .replaceFirstChar { it.uppercase() }
                    } ?: "Ton ${result.size + 1}"

                // A repeated label gets its position appended: a second "Deutsch" as the third
                // entry becomes "Deutsch 3".
                val safeLabel = if (seen.add(label)) label else "$label ${result.size + 1}"
                result.add(AudioTrack(label = safeLabel, selected = group.h(i)))
            }
        }
        return result
    }

    /** Select the Nth audio track in the order of [getAudioTracks]. */
    fun selectAudioTrack(index: Int) {
        // Counts tracks with the same filters as getAudioTracks, or the index would select a
        // different track; an index past the end does nothing.
        var order = 0
        for (group in player.M().a()) {
            if (group.d() != 1) continue
            for (i in 0 until group.a) {
                if (!group.i(i)) continue
                if (order == index) {
                    val override = Z_2(group.b(), i)
                    player.L0(
                        player.K0().F()
                            .L(override)
                            .D()
                    )
                    onChanged.c()
                    return
                }
                order++
            }
        }
    }

    /** Release the session and the ExoPlayer. */
    fun release() {
        cancelPendingRetry()
        castManager.d()
        player.a()
    }

    private fun scheduleRetry(delayMs: Long) {
        cancelPendingRetry()
        // Any earlier pending retry is dropped first, so at most one is queued on the main looper.
        val runnable = Runnable { prepareAndPlay() }
        pendingRetry = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    private fun prepareAndPlay() {
        // The runnable has already run, so there is nothing left to cancel.
        pendingRetry = null
        player.P(C_2.c(currentUrl))
        player.e()
        player.h()
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let { mainHandler.removeCallbacks(it) }
        pendingRetry = null
    }

    /** Delays in milliseconds before each retry after a playback error. */
    private companion object RetryConfig {
        val RETRY_DELAYS_MS = longArrayOf(1_000, 3_000, 8_000)
    }
}
