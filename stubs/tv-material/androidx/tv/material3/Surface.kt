// Stand-in for androidx.tv:tv-material (not served on Maven Central): only the members the app
// calls, handing on to Compose foundation and material3. A Surface takes D-pad focus, shows its
// focused colours, runs onClick on OK and onLongClick on a long OK.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colour of text and icons inside a [Surface]. */
val LocalContentColor = compositionLocalOf { Color.White }

@Immutable
class ClickableSurfaceShape internal constructor(val shape: Shape, val focusedShape: Shape)

/**
 * Only normal and focused colours are held; tv-material's class also has pressed and disabled
 * colours, so here a disabled surface keeps its normal colours and a pressed one shows no change
 * of its own.
 */
@Immutable
class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

/**
 * Only normal and focused scale are held; the library also scales pressed and disabled surfaces.
 */
@Immutable
class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float)

@Immutable
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RectangleShape)

@Immutable
class ClickableSurfaceBorder internal constructor(val border: Border?, val focusedBorder: Border?)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RectangleShape, focusedShape: Shape = shape) =
        ClickableSurfaceShape(shape, focusedShape)

    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)

    fun border(border: Border? = null, focusedBorder: Border? = null) = ClickableSurfaceBorder(border, focusedBorder)
}

private fun Key.isSelect() = this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter

/**
 * A focusable container: OK (D-pad centre or Enter) released runs [onClick]; OK held until the
 * system reports a long press runs [onLongClick] instead. A tap or a long touch does the same.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // A press counts only when its key-down reached this surface; the long press fires once.
    var pressed by remember { mutableStateOf(false) }
    var longFired by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    val currentShape = if (focused) shape.focusedShape else shape.shape
    val currentBorder = if (focused) border.focusedBorder else border.border
    Box(
        modifier = modifier
            .scale(if (focused) scale.focusedScale else scale.scale)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                if (!enabled || !event.key.isSelect()) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        val native = event.nativeKeyEvent
                        if (native.repeatCount == 0) {
                            pressed = true
                            longFired = false
                        } else if (pressed && !longFired && (native.isLongPress || native.repeatCount > 0) && longClick != null) {
                            longFired = true
                            longClick?.invoke()
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        val wasPressed = pressed
                        pressed = false
                        if (wasPressed && !longFired) click()
                        wasPressed
                    }
                    else -> false
                }
            }
            .semantics {
                role = Role.Button
                onClick { click(); true }
                if (onLongClick != null) onLongClick { longClick?.invoke(); true }
            }
            .focusable(enabled)
            .pointerInput(enabled) {
                if (enabled) detectTapGestures(onTap = { click() }, onLongPress = { longClick?.invoke() })
            }
            .then(if (currentBorder != null) Modifier.border(currentBorder.border, currentBorder.shape) else Modifier)
            .clip(currentShape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, currentShape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}
