package media.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.session.MediaSession
import java.util.Locale
import pgs.PgsParserFactory

/**
 * Owns the ExoPlayer and its session, retries failed loads on a fixed delay
 * schedule and reports every state change through [onChanged].
 */
class PlayerController(context: Context, private val onChanged: () -> Unit) {

    /** The ExoPlayer instance driving the in-app output. */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(context).setSubtitleParserFactory(PgsParserFactory))
        .build()

    private val mediaSession: MediaSession = MediaSession
        .Builder(context, player)
        .setId("velrevel")
        .build()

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
     * Indexes RETRY_DELAYS_MS; load, reconnect, reset and a ready stream set it back to 0 so a new
     * source gets the full schedule.
     */
    private var retryIndex: Int = 0
    private var currentUrl: String = ""
    /** Time of the last [load] call in milliseconds. */
    private var loadStartedAt: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingRetry: Runnable? = null

    init {
        // Each player event notifies onChanged; callers read the new state back through the
        // getters.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                onChanged()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // A stream that is ready again ends the retry or reconnect; its next error is the
                // first in a row.
                if (playbackState == Player.STATE_READY) { reconnecting = false; retryIndex = 0 }
                onChanged()
            }

            override fun onTracksChanged(tracks: Tracks) {
                onChanged()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Retry with the next delay while attempts remain; afterwards
                // report the stream as unreachable.
                if (retryIndex < RETRY_DELAYS_MS.size && currentUrl.isNotEmpty()) {
                    // Errors in a row wait 1 s, 3 s and 8 s before retrying; the fourth error in a
                    // row reports "unreachable".
                    val delay = RETRY_DELAYS_MS[retryIndex]
                    retryIndex++
                    reconnecting = true
                    onChanged()
                    scheduleRetry(delay)
                } else {
                    reconnecting = false
                    errorMessage = "unreachable"
                    onChanged()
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

        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(this.title).build())
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    /** Toggle between playing and paused. No-op when nothing is loaded. */
    fun togglePlayPause() {
        if (!hasMedia()) return
        if (player.isPlaying) pause() else resume()
    }

    /** Reload the current source from scratch, resetting retry state. */
    fun reconnect() {
        // Without a prior load there is nothing to reload.
        if (currentUrl.isEmpty()) return
        cancelPendingRetry()
        retryIndex = 0
        errorMessage = null
        reconnecting = true
        onChanged()
        player.setMediaItem(MediaItem.fromUri(currentUrl))
        player.prepare()
        player.play()
    }

    /** Pause the local ExoPlayer. */
    fun pause() {
        player.playWhenReady = false
    }

    /** Resume playback if media is loaded; in [Player.STATE_ENDED] seek to the default position first. */
    fun resume() {
        if (!hasMedia()) return
        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
        player.play()
    }

    /** Stop playback and clear UI-facing state. */
    fun reset() {
        cancelPendingRetry()
        reconnecting = false
        player.stop()
        player.clearMediaItems()
        title = ""
        group = ""
        errorMessage = null
        retryIndex = 0
        currentUrl = ""
        onChanged()
    }

    /** True when the player has media items and its playback state is not [Player.STATE_IDLE]. */
    fun hasMedia(): Boolean = player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE

    /** Discrete playback status suitable for simple UI affordances. */
    fun getStatus(): String = when {
        // The error and reconnect flags take precedence over the player's own state, so a failed
        // stream always reads as "error".
        errorMessage != null -> "error"
        reconnecting -> "reconnecting"
        player.playbackState == Player.STATE_BUFFERING -> "buffering"
        player.playbackState == Player.STATE_READY && player.isPlaying -> "playing"
        player.playbackState == Player.STATE_READY -> "paused"
        else -> "idle"
    }

    /** Seek relative to the current position (negative values rewind). */
    fun seekBy(seconds: Long) {
        if (!hasMedia() || !player.isCurrentMediaItemSeekable) return
        val duration = player.duration
        val target = (player.currentPosition + seconds * 1000).coerceAtLeast(0L)
        // A duration of 0 or less leaves the target unbounded above.
        val clamped = if (duration > 0) target.coerceAtMost(duration) else target
        player.seekTo(clamped)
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

        player.currentTracks.groups.filter { group ->
            group.type == C.TRACK_TYPE_AUDIO
        }.forEach { group ->
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format: Format = group.getTrackFormat(i)
                val label: String =
                    format.label ?: format.language?.let { code ->
                        Locale(code).getDisplayLanguage(Locale.GERMAN)
                            .replaceFirstChar { it.uppercase() }
                    } ?: "Ton ${result.size + 1}"

                // A repeated label gets its position appended: a second "Deutsch" as the third
                // entry becomes "Deutsch 3".
                val safeLabel = if (seen.add(label)) label else "$label ${result.size + 1}"
                result.add(AudioTrack(label = safeLabel, selected = group.isTrackSelected(i)))
            }
        }
        return result
    }

    /** Select the Nth audio track in the order of [getAudioTracks]. */
    fun selectAudioTrack(index: Int) {
        // Counts tracks with the same filters as getAudioTracks, or the index would select a
        // different track; an index past the end does nothing.
        var order = 0
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                if (order == index) {
                    val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon()
                            .setOverrideForType(override)
                            .build()
                    onChanged()
                    return
                }
                order++
            }
        }
    }

    /** Release the session and the ExoPlayer. */
    fun release() {
        cancelPendingRetry()
        mediaSession.release()
        player.release()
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
        player.setMediaItem(MediaItem.fromUri(currentUrl))
        player.prepare()
        player.play()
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
