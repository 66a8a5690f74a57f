/*
 * Lets Media3 decode PGS subtitles with PgsDecoder and sends every other format to the default
 * factory, so support, replacement behavior and parser creation all follow the same MIME check.
 */
package pgs

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

/**
 * Registers [PgsDecoder] with the player for bitmap subtitles (PGS); every other subtitle
 * format goes to Media3's own parsers.
 */
object PgsParserFactory : SubtitleParser.Factory {
    private val fallback = DefaultSubtitleParserFactory()

    private fun isBitmapSubtitle(format: Format) = format.sampleMimeType == MimeTypes.APPLICATION_PGS

    override fun supportsFormat(format: Format): Boolean = isBitmapSubtitle(format) || fallback.supportsFormat(format)

    override fun getCueReplacementBehavior(format: Format): Int =
        if (isBitmapSubtitle(format)) Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE else fallback.getCueReplacementBehavior(format)

    /**
     * Each call builds a new decoder, so no decoder state is shared between tracks.
     */
    override fun create(format: Format): SubtitleParser =
        if (isBitmapSubtitle(format)) PgsDecoder() else fallback.create(format)
}
