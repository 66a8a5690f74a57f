/*
 * Turns one PGS subtitle sample into bitmap cues for Media3. parse points a reusable buffer at the
 * sample and inflates it if it looks compressed. It then walks segments, each a one-byte type and
 * a two-byte length followed by a body. Palette, object-data and image-info segments fill
 * SubtitleState, and each end segment turns that state into a Cue and clears it. All cues from one
 * sample are handed on together, and the replace behavior makes them supersede whatever was shown
 * before.
 */
package pgs;

import android.graphics.Bitmap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class PgsDecoder implements SubtitleParser {
    /**
     * Created on the first compressed sample and kept for later ones.
     */
    private Inflater inflater;
    private final ParsableByteArray inputBuffer = new ParsableByteArray();
    private final ParsableByteArray outputBuffer = new ParsableByteArray();
    private final SubtitleState state = new SubtitleState();

    private void inflatePayload(ParsableByteArray data) {
        // Only a payload whose first byte is 0x78 is inflated; anything else is parsed as raw
        // segments.
        if (data.bytesLeft() <= 0 || data.peekUnsignedByte() != 0x78) {
            return;
        }
        if (inflater == null) {
            inflater = new Inflater();
        }

        if (Util.inflate(data, outputBuffer, inflater)) {
            // On success the input buffer is re-pointed at the inflated bytes, so segment parsing
            // reads those instead; on failure it keeps the original bytes.
            data.reset(outputBuffer.getData(), outputBuffer.limit());
        }
    }

    private static Cue parseSegment(ParsableByteArray data, SubtitleState state)
    {
        int limit = data.limit();
        int type = data.readUnsignedByte();
        int length = data.readUnsignedShort();
        // Offset just past this segment's body, taken from the declared length rather than from
        // what the handler reads.
        int next = data.getPosition() + length;

        // A segment that claims more bytes than remain jumps to the end, which also ends the loop
        // in parse.
        if (next > limit) {
            data.setPosition(limit);
            return null;
        }

        Cue cue = null;
        switch (type) {
            case 0x80: /* finish the current bitmap */
                cue = state.buildBitmap();
                state.reset();
                break;
            case 0x14: /* palette */
                state.parseColorTable(data, length);
                break;
            case 0x15: /* run-length encoded bitmap data */
                state.parseObjectData(data, length);
                break;
            case 0x16: /* screen size and bitmap position */
                state.parseImageInfo(data, length);
                break;
            default:
                break;
        }

        // Skips any unread tail, so a handler that returns early or reads less than the length
        // still leaves the position at the next segment header.
        data.setPosition(next);
        return cue;
    }

    @Override
    public void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output) {
        // The limit is offset plus length, so bytes after the sample in the shared array are never
        // read.
        inputBuffer.reset(data, length + offset);
        inputBuffer.setPosition(offset);
        inflatePayload(inputBuffer);
        // State is cleared for each sample, so a palette or bitmap from an earlier sample is never
        // reused.
        state.reset();

        ArrayList<Cue> cues = new ArrayList<>();

        // Three bytes is the smallest segment header; a shorter tail is ignored.
        while (inputBuffer.bytesLeft() >= 3) {
            Cue cue = parseSegment(inputBuffer, state);
            if (cue != null) {
                cues.add(cue);
            }
        }

        // Emitted even when the list is empty, with no timing of its own.
        output.accept(new CuesWithTiming(cues, C.TIME_UNSET, C.TIME_UNSET));
    }

    @Override
    public int getCueReplacementBehavior() {
        return Format.CUE_REPLACEMENT_BEHAVIOR_REPLACE;
    }

    private static final class SubtitleState {
        private final ParsableByteArray bitmapData = new ParsableByteArray();
        /**
         * 256 ARGB colors indexed by a byte value; an entry of zero is fully transparent.
         */
        private final int[] palette = new int[256];
        private boolean colorsLoaded;

        /**
         * Screen size from the image-info segment; the cue's position and size are fractions of
         * it.
         */
        private int videoBitmapWidth, videoBitmapHeight;
        private int positionX, positionY;
        private int bitmapWidth, bitmapHeight;

        private void parseObjectData(ParsableByteArray data, int length) {
            if (length < 4) {
                return;
            }
            // The first three bytes are skipped; the high bit of the fourth marks a segment that
            // starts a new bitmap and carries its sizes.
            data.skipBytes(3);
            boolean hasDimensions = (data.readUnsignedByte() & 0x80) != 0;
            length -= 4;

            if (hasDimensions) {
                if (length < 7) {
                    return;
                }
                // the total length also counts the 4 bytes of width and height
                int totalLength = data.readUnsignedInt24();
                if (totalLength < 4) {
                    return;
                }
                bitmapWidth    = data.readUnsignedShort();
                bitmapHeight   = data.readUnsignedShort();
                // The buffer holds only the run-length data: with totalLength 1004, 1000 bytes are
                // expected, possibly spread over several segments.
                bitmapData.reset(totalLength - 4);
                // Three length bytes plus two sizes of two bytes each.
                length -= 7;
            }

            int position = bitmapData.getPosition();
            int limit    = bitmapData.limit();

            // Appends at the current fill position, so continuation segments without the flag add
            // to the same buffer; bytes beyond the expected size are dropped.
            if (position < limit && length > 0) {
                int read = Math.min(length, limit - position);
                data.readBytes(bitmapData.getData(), position, read);
                bitmapData.setPosition(position + read);
            }
        }

        private void parseImageInfo(ParsableByteArray data, int length) {
            // 2 + 2 bytes of screen size, 11 skipped bytes and 2 + 2 bytes of position make 19.
            if (length < 19) {
                return;
            }
            videoBitmapWidth   = data.readUnsignedShort();
            videoBitmapHeight  = data.readUnsignedShort();
            data.skipBytes(11);
            positionX = data.readUnsignedShort();
            positionY = data.readUnsignedShort();
        }

        private void parseColorTable(ParsableByteArray data, int length) {
            // Two leading bytes, then five bytes per entry; a length of 12 gives 12 / 5 = 2
            // entries.
            if (length % 5 != 2) {
                return;
            }

            data.skipBytes(2);
            // Indices not listed in this table stay transparent.
            Arrays.fill(palette, 0);

            int entries = (length / 5);
            for (int i = 0; i < entries; i++) {
                int index = data.readUnsignedByte();
                double Y  = data.readUnsignedByte();
                double Cr = data.readUnsignedByte() - 128;
                double Cb = data.readUnsignedByte() - 128;
                int alpha = data.readUnsignedByte();

                // YCrCb to RGB
                int r = (int) (Y + 1.402   * Cr);
                int g = (int) (Y - 0.34414 * Cb - 0.71414 * Cr);
                int b = (int) (Y + 1.772   * Cb);

                // Example: Y 128, Cr 128 and Cb 128 give Cr = Cb = 0 and so 128 in each channel,
                // with alpha in the top byte.
                palette[index] =
                        (alpha << 24) |
                        (Util.constrainValue(r, 0, 255) << 16) |
                        (Util.constrainValue(g, 0, 255) << 8) |
                        Util.constrainValue(b, 0, 255);
            }

            // buildBitmap needs this flag, and reset clears it, so after a reset no cue is built
            // until a new table has been read.
            colorsLoaded = true;
        }

        public Cue buildBitmap() {
            // All sizes, a fully filled data buffer and a palette are needed; otherwise the end
            // segment yields no cue.
            if (videoBitmapWidth == 0 || videoBitmapHeight == 0 ||
                bitmapWidth == 0 || bitmapHeight == 0 ||
                bitmapData.limit() == 0 || bitmapData.getPosition() != bitmapData.limit()
                || !colorsLoaded) {
                return null;
            }
            // Keeps the int product below from overflowing.
            if ((long) bitmapWidth * bitmapHeight > Integer.MAX_VALUE) {
                return null;
            }
            bitmapData.setPosition(0);
            int pixels = bitmapWidth * bitmapHeight;
            int index = 0;
            int colors[] = new int[pixels];
            // Pixels the data never reaches stay 0, that is transparent.
            while (index < pixels && bitmapData.bytesLeft() > 0) {
                int pcode = bitmapData.readUnsignedByte();
                if (pcode != 0) {
                    /* single pixel with a palette index */
                    colors[index++] = palette[pcode];
                } else {
                    /* run of pixels with the same color */
                    int runCode = bitmapData.readUnsignedByte();
                    // A zero run code produces no pixels and decoding carries on at the next
                    // index, so rows line up only if each holds exactly bitmapWidth pixels.
                    if (runCode == 0) {
                        continue;
                    }

                    int size;
                    // Bit 0x40 selects a 14-bit length from the low six bits and the next byte,
                    // otherwise the low six bits alone. Example: bytes 00 C5 12 34 give length (5
                    // << 8) | 0x12 = 1298 in color palette[0x34].
                    if ((runCode & 0x40) == 0) {
                        size = runCode & 0x3F;
                    } else {
                        size = ((runCode & 0x3F) << 8) | bitmapData.readUnsignedByte();
                    }

                    int color;
                    // With bit 0x80 clear the run uses palette entry 0.
                    if ((runCode & 0x80) == 0) {
                        color = palette[0];
                    } else {
                        color = palette[bitmapData.readUnsignedByte()];
                    }
                    // A run past the last pixel is cut to fit.
                    size = Math.min(size, pixels - index);
                    Arrays.fill(colors, index, index + size, color);
                    index += size;
                }
            }

            // Example: positionX 480 on a 1920-wide screen gives a position of 0.25; both anchors
            // are at the start, so this is the bitmap's top-left corner.
            return new Cue.Builder()
                .setBitmap(Bitmap.createBitmap(colors, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))
                .setPosition((float) positionX / videoBitmapWidth)
                .setPositionAnchor(Cue.ANCHOR_TYPE_START).setLine((float) positionY / videoBitmapHeight, Cue.LINE_TYPE_FRACTION)
                .setLineAnchor(Cue.ANCHOR_TYPE_START)
                .setSize((float) bitmapWidth / videoBitmapWidth)
                .setBitmapHeight((float) bitmapHeight / videoBitmapHeight)
                .build();
        }

        public void reset() {
            videoBitmapWidth  = 0;
            videoBitmapHeight = 0;

            positionX = 0;
            positionY = 0;

            bitmapWidth  = 0;
            bitmapHeight = 0;

            // A limit of 0 makes buildBitmap refuse until object data with sizes arrives again.
            bitmapData.reset(0);
            colorsLoaded = false;
        }

    }
}
