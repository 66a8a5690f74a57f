package welrano;

import android.graphics.Bitmap;

import f2.e_2;
import f2.s_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

import n1.B_2;
import n1.Q_2;
import n1.h_2;

public final class WelraNoDecoder implements s_2 {
    private Inflater inflater;
    private final B_2 inputBuffer = new B_2();
    private final B_2 outputBuffer = new B_2();
    private final SubtitleState state = new SubtitleState();

    private void inflatePayload(B_2 data) {
        if (data.a() <= 0 || data.j() != 0x78) {
            return;
        }
        if (inflater == null) {
            inflater = new Inflater();
        }

        if (Q_2.D0(data, outputBuffer, inflater)) {
            data.S(outputBuffer.e(), outputBuffer.g());
        }
    }

    private static m1.a_2 parseSegment(B_2 data, SubtitleState state)
    {
        int limit = data.g();
        int type = data.H();
        int length = data.N();
        int next = data.f() + length;

        if (next > limit) {
            data.U(limit);
            return null;
        }

        m1.a_2 cue = null;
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

        data.U(next);
        return cue;
    }

    @Override
    public void a(byte[] data, int offset, int length, s_2.b_2 outputOptions, h_2 output) {
        inputBuffer.S(data, length + offset);
        inputBuffer.U(offset);
        inflatePayload(inputBuffer);
        state.reset();

        ArrayList list = new ArrayList();

        while (inputBuffer.a() >= 3) {
            m1.a_2 cue = parseSegment(inputBuffer, state);
            if (cue != null) {
                list.add(cue);
            }
        }

        output.a(new e_2(list, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public int d() {
        return 2;
    }

    private static final class SubtitleState {
        private final B_2 data = new B_2();
        private final int[] palette = new int[256];
        private boolean colorsLoaded;

        private int videoBitmapWidth, videoBitmapHeight;
        private int positionX, positionY;
        private int bitmapWidth, bitmapHeight;

        private void parseObjectData(B_2 data, int length) {
            if (length < 4) {
                return;
            }
            data.V(3);
            boolean hasDimensions = (data.H() & 0x80) != 0;
            length -= 4;

            if (hasDimensions) {
                if (length < 7) {
                    return;
                }
                // the total length also counts the 4 bytes of width and height
                int totalLength = data.K();
                if (totalLength < 4) {
                    return;
                }
                bitmapWidth    = data.N();
                bitmapHeight   = data.N();
                this.data.Q(totalLength - 4);
                length -= 7;
            }

            int top    = this.data.f();
            int top_e  = this.data.g();

            if (top < top_e && length > 0) {
                int read = Math.min(length, top_e - top);
                data.l(this.data.e(), top, read);
                this.data.U(top + read);
            }
        }

        private void parseImageInfo(B_2 data, int length) {
            if (length < 19) {
                return;
            }
            videoBitmapWidth   = data.N();
            videoBitmapHeight  = data.N();
            data.V(11);
            positionX = data.N();
            positionY = data.N();
        }

        private void parseColorTable(B_2 data, int length) {
            if (length % 5 != 2) {
                return;
            }

            data.V(2);
            Arrays.fill(palette, 0);

            int entries = (length / 5);
            for (int i = 0; i < entries; i++) {
                int index = data.H();
                double Y  = data.H();
                double Cr = data.H() - 128;
                double Cb = data.H() - 128;
                int alpha = data.H();

                // YCrCb to RGB
                int r = (int) (Y + 1.402   * Cr);
                int g = (int) (Y - 0.34414 * Cb - 0.71414 * Cr);
                int b = (int) (Y + 1.772   * Cb);

                palette[index] =
                        (alpha << 24) |
                        (Q_2.s(r, 0, 255) << 16) |
                        (Q_2.s(g, 0, 255) << 8) |
                        Q_2.s(b, 0, 255);
            }

            colorsLoaded = true;
        }

        public m1.a_2 buildBitmap() {
            if (videoBitmapWidth == 0 || videoBitmapHeight == 0 ||
                bitmapWidth == 0 || bitmapHeight == 0 ||
                data.g() == 0 || data.f() != data.g()
                || !colorsLoaded) {
                return null;
            }
            if ((long) bitmapWidth * bitmapHeight > Integer.MAX_VALUE) {
                return null;
            }
            data.U(0);
            int pixels = bitmapWidth * bitmapHeight;
            int index = 0;
            int colors[] = new int[pixels];
            while (index < pixels && data.a() > 0) {
                int pcode = data.H();
                if (pcode != 0) {
                    /* single pixel with a palette index */
                    colors[index++] = palette[pcode];
                } else {
                    /* run of pixels with the same color */
                    int runCode = data.H();
                    if (runCode == 0) {
                        continue;
                    }

                    int size;
                    if ((runCode & 0x40) == 0) {
                        size = runCode & 0x3F;
                    } else {
                        size = ((runCode & 0x3F) << 8) | data.H();
                    }

                    int color;
                    if ((runCode & 0x80) == 0) {
                        color = palette[0];
                    } else {
                        color = palette[data.H()];
                    }
                    size = Math.min(size, pixels - index);
                    Arrays.fill(colors, index, index + size, color);
                    index += size;
                }
            }

            final Bitmap bitmap = Bitmap.createBitmap(colors, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            return new m1.a_2.b_2()
                .f(bitmap)
                .k((float) positionX / videoBitmapWidth)
                .l(0).h((float) positionY / videoBitmapHeight, 0)
                .i(0)
                .n((float) bitmapWidth / videoBitmapWidth)
                .g((float) bitmapHeight / videoBitmapHeight)
                .a();
        }

        public void reset() {
            videoBitmapWidth  = 0;
            videoBitmapHeight = 0;

            positionX = 0;
            positionY = 0;

            bitmapWidth  = 0;
            bitmapHeight = 0;

            data.Q(0);
            colorsLoaded = false;
        }

    }
}
