/*
 * Builds PGS subtitle data from hand-made segments and feeds it to PgsDecoder.parse, then checks
 * the single bitmap cue it yields: its position and size as fractions of the plane, and its pixel
 * colours. The same segments are also given zlib-compressed and cut short.
 */
package pgs

import androidx.media3.common.text.Cue
import androidx.media3.extractor.text.SubtitleParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

@RunWith(RobolectricTestRunner::class)
class PgsDecoderTest {
    /**
     * A segment is a type byte, a two-byte big-endian body length and the body; segment(0x80)
     * gives the bytes 0x80, 0, 0.
     */
    private fun segment(type: Int, vararg body: Int): ByteArray =
        byteArrayOf(type.toByte(), (body.size shr 8).toByte(), body.size.toByte()) + ByteArray(body.size) { body[it].toByte() }

    // Index 1 white (Y 255), index 2 red (Y 76, Cr 255, Cb 85), both opaque; index 0 stays transparent.
    private val palette = segment(0x14, 0, 0, 1, 255, 128, 128, 255, 2, 76, 255, 85, 255)

    // 4×2 bitmap. Row 1: white, red, two of colour 0, end of line. Row 2: a run of four white, end of line.
    private val rle = intArrayOf(1, 2, 0, 2, 0, 0, 0, 0x84, 1, 0, 0)
    /**
     * The three-byte length counts the width and height fields plus the run-length data: 11 + 4 =
     * 15 by default.
     */
    private fun objectSegment(totalLength: Int = rle.size + 4) =
        segment(0x15, 0, 1, 0, 0xC0, totalLength shr 16, totalLength shr 8 and 0xFF, totalLength and 0xFF, 0, 4, 0, 2, *rle)

    // Plane 400×200, bitmap at 100,50.
    private val imageInfo = segment(0x16, 1, 0x90, 0, 200, 0x10, 0, 0, 0x80, 0, 0, 1, 0, 1, 0, 0, 0, 100, 0, 50)
    private val end = segment(0x80)

    private fun parse(bytes: ByteArray, offset: Int = 0): List<Cue> {
        val cues = mutableListOf<Cue>()
        PgsDecoder().parse(bytes, offset, bytes.size - offset, SubtitleParser.OutputOptions.allCues()) { cues += it.cues }
        return cues
    }

    private fun assertTheBitmapCue(cues: List<Cue>) {
        val cue = cues.single()
        assertEquals(0.25f, cue.position)
        assertEquals(0.25f, cue.line)
        assertEquals(Cue.LINE_TYPE_FRACTION, cue.lineType)
        assertEquals(0.01f, cue.size)
        assertEquals(0.01f, cue.bitmapHeight)
        val bitmap = cue.bitmap!!
        assertEquals(4, bitmap.width)
        assertEquals(2, bitmap.height)
        val white = 0xFFFFFFFF.toInt()
        val red = 0xFFFE0000.toInt()
        val pixels = IntArray(8).also { bitmap.getPixels(it, 0, 4, 0, 0, 4, 2) }
        // Row 1 ends in two transparent pixels from colour 0.
        assertEquals(listOf(white, red, 0, 0, white, white, white, white), pixels.toList())
    }

    @Test
    fun paletteObjectImageInfoAndEndGiveOneBitmapCue() {
        // Two leading bytes, skipped through offset 2, show that the offset is honoured.
        assertTheBitmapCue(parse(byteArrayOf(9, 9) + palette + objectSegment() + imageInfo + end, offset = 2))
    }

    @Test
    fun aZlibCompressedPayloadIsInflatedFirst() {
        val plain = palette + objectSegment() + imageInfo + end
        val deflater = Deflater().apply { setInput(plain); finish() }
        val packed = ByteArrayOutputStream().apply {
            val buffer = ByteArray(256)
            while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
        }.toByteArray()
        // 0x78 is the first byte of a zlib header, so the data starts as zlib data does.
        assertEquals(0x78, packed[0].toInt())
        assertTheBitmapCue(parse(packed))
    }

    @Test
    fun truncatedDataGivesNoCue() {
        val whole = palette + objectSegment() + imageInfo + end
        // Cut inside the object segment: its length runs past the data.
        assertTrue(parse(whole.copyOf(palette.size + 10)).isEmpty())
        // An object that announces more bitmap bytes than it carries is never complete.
        assertTrue(parse(palette + objectSegment(totalLength = rle.size + 10) + imageInfo + end).isEmpty())
    }
}
