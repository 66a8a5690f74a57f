package app.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** The app's one font family, used by every screen. */
val AppFontFamily: FontFamily = FontFamily.SansSerif

/**
 * A colour of the app's one palette, [VelrevelColors], as Compose sees it: the palette's Java
 * getters hand back the packed value of a Compose Color.
 */
internal val Long.color: Color get() = Color(toULong())
