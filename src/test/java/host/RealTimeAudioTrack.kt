package host

import android.media.AudioFormat
import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The host's AudioTrack: it plays in real time. Robolectric's own shadow takes PCM as fast as it is
 * written and reports all of it as played, so a player on the host runs minutes of audio per second
 * and keeps rebuffering. Here the playback head moves with the wall clock while the track plays,
 * and a write takes no more than the free part of the track's buffer.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedBase = 0L
    private var playingSince = -1L

    private fun frameBytes(): Int {
        val sample = when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            else -> 2
        }
        return sample * track.channelCount
    }

    private fun playedFrames(): Long {
        val running = if (playingSince < 0) 0L else (System.nanoTime() - playingSince) * track.sampleRate / 1_000_000_000L
        return (playedBase + running).coerceAtMost(writtenFrames)
    }

    /** Bytes of [size] that fit into the buffer now. */
    private fun room(size: Int): Int {
        val free = (native_get_buffer_size_frames() - (writtenFrames - playedFrames())).coerceAtLeast(0L)
        return minOf(size.toLong(), free * frameBytes()).toInt()
    }

    private fun wrote(bytes: Int): Int {
        if (bytes > 0) writtenFrames += bytes / frameBytes()
        return bytes
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val size = room(sizeInBytes)
        return if (size == 0) 0 else wrote(super.native_write_byte(audioData, offsetInBytes, size, format, isBlocking))
    }

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        val size = room(sizeInBytes)
        return if (size == 0) 0 else wrote(super.native_write_native_bytes(audioData, positionInBytes, size, format, blocking))
    }

    @Implementation
    override fun native_write_native_bytes(audioData: Any, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int {
        val size = room(sizeInBytes)
        return if (size == 0) 0 else wrote(super.native_write_native_bytes(audioData, positionInBytes, size, format, blocking))
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = playedFrames().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = System.nanoTime()
    }

    @Implementation
    protected fun native_pause() {
        playedBase = playedFrames()
        playingSince = -1L
    }

    @Implementation
    override fun flush() {
        super.flush()
        writtenFrames = 0L
        playedBase = 0L
        if (playingSince >= 0) playingSince = System.nanoTime()
    }
}
