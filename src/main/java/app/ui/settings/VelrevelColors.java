/*
 * Holds a fixed palette of twelve Compose colors: the static block converts each literal once into
 * a packed color long, and each getter on the singleton returns one stored value unchanged.
 */
package app.ui.settings;

import androidx.compose.ui.graphics.ColorKt;

public final class VelrevelColors {
    private static final long accentAlt;
    private static final long backgroundDeep;
    private static final long backgroundMid;
    private static final long borderGray;
    private static final long textDim;
    private static final long highlight;
    private static final long surface;
    private static final long shadow;
    private static final long liveRed;
    private static final long textLight;
    private static final long textMuted;
    private static final long transparentTint;
    /**
     * Static initializers run in textual order, so this instance is built before the static block
     * assigns the colors; the constructor must therefore never read them.
     */
    public static final VelrevelColors INSTANCE = new VelrevelColors();

    private VelrevelColors() {
    }

    static {
        // ColorKt.Color takes a packed ARGB number and returns Compose's color as a long; each
        // field keeps that result.
        backgroundDeep = ColorKt.Color(4278848269L);
        backgroundMid = ColorKt.Color(4278519306L);
        surface = ColorKt.Color(4279374872L);
        accentAlt = ColorKt.Color(4280164646L);
        textLight = ColorKt.Color(4294112245L);
        textMuted = ColorKt.Color(4288323752L);
        textDim = ColorKt.Color(4285231482L);
        highlight = ColorKt.Color(4284470468L);
        // This literal is an int, so the int overload of Color is called.
        transparentTint = ColorKt.Color(308270276);
        liveRed = ColorKt.Color(4293216333L);
        borderGray = ColorKt.Color(4280493611L);
        shadow = ColorKt.Color(4278653199L);
    }

    /**
     * The getters are instance methods over static fields, so callers reach them through INSTANCE.
     */
    public final long getBackgroundDeep() {
        return backgroundDeep;
    }

    public final long getBackgroundMid() {
        return backgroundMid;
    }

    public final long getSurface() {
        return surface;
    }

    public final long getAccentAlt() {
        return accentAlt;
    }

    public final long getTextLight() {
        return textLight;
    }

    public final long getTextMuted() {
        return textMuted;
    }

    public final long getTextDim() {
        return textDim;
    }

    public final long getHighlight() {
        return highlight;
    }

    public final long getTransparentTint() {
        return transparentTint;
    }

    public final long getLiveRed() {
        return liveRed;
    }

    public final long getBorderGray() {
        return borderGray;
    }

    public final long getShadow() {
        return shadow;
    }
}
