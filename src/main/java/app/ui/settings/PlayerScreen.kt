/*
 * Shows full-screen video for a ChannelController, with an overlay that carries the channel number
 * and name, the current and next programme, a progress bar and the playback controls. PlayerScreen
 * binds a Media3 PlayerView to state.player.player and draws Overlay only while
 * state.overlayVisible is true. Two effects move focus back to the player box when the overlay
 * hides, and hide the overlay after five seconds of playback. Overlay sees every key first through
 * a preview handler that calls state.showOverlay, and moves focus to its first control when it
 * appears. PillButton and IconButton are TV Surfaces with the same colour scheme, and IconButton
 * draws its ControlIcon symbol on a Canvas.
 */
package app.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import dev.velrevel.tv.ChannelController

import app.bundesliga.PlaceholderTitles.isPlaceholderTitle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Every Text in this file uses this dark, blurred drop shadow, so labels stay readable over bright
 * video.
 */
private val ShadowTextStyle = TextStyle(
    shadow = Shadow(
        color = Color(0xB3000000),
        offset = Offset(0f, 2f),
        blurRadius = 8f,
    ),
)

/**
 * Full-screen player that reads its flags, status and player from state and writes only
 * state.overlayVisible, which it sets to false in the auto-hide effect.
 */
@Composable
fun PlayerScreen(
    state: ChannelController,
) {
    // Remembered, so the same requester stays attached to the root box across recompositions and
    // the focus effect can target it.
    val playerFocusRequester = remember { FocusRequester() }

    // Give focus back to the player once the overlay is gone.
    LaunchedEffect(state.overlayVisible) {
        // This also runs on first composition while the overlay is hidden, so the player box takes
        // focus at start.
        if (!state.overlayVisible) {
            playerFocusRequester.requestFocus()
        }
    }

    // Hide the overlay again after a few seconds of undisturbed playback.
    LaunchedEffect(state.isPlayerOpen, state.status, state.overlayVisible, state.interactionCount) {
        // The five-second hide runs only while the overlay shows and the stream plays. A change to any
        // key (player open, status, overlay or a key press counted in interactionCount) cancels the
        // running delay and starts it again.
        if (state.overlayVisible && state.status == "playing") {
            delay(5000)
            state.overlayVisible = false
        }
    }

    // The root box is focusable and owns playerFocusRequester, so key events have a focused target
    // while the overlay is hidden. onKeyEvent returns false for every key, so nothing is consumed
    // here and events keep bubbling to ancestors.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VelrevelColors.INSTANCE.backgroundDeep.color)
            .focusRequester(playerFocusRequester)
            .focusable()
            .onKeyEvent { false },
    ) {
        // The factory runs once, when the view is created, so the player is assigned only then;
        // there is no update block to rebind it later. The built-in controller is turned off
        // because Overlay draws the controls.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    useController = false
                    player = state.player.player
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Drawn after the video, so it sits on top. Leaving composition drops Overlay's remembered
        // state, so selectKeyDown starts false and the focus effect runs again each time the
        // overlay opens.
        if (state.overlayVisible) {
            Overlay(state)
        }
    }
}

/**
 * Overlay drawn over the video. It rebuilds from state on every recomposition and sends user
 * actions back through retry, closePlayer, togglePlayPause and cycleAudioTrack.
 */
@Composable
private fun Overlay(
    state: ChannelController,
) {
    val controlsFocusRequester = remember { FocusRequester() }
    // Runs once each time the overlay enters composition. It focuses whichever control holds
    // controlsFocusRequester: the retry pill in the error state, otherwise the play/pause button.
    LaunchedEffect(Unit) {
        controlsFocusRequester.requestFocus()
    }
    // Set once a select key goes down while the overlay is shown.
    var selectKeyDown by remember { mutableStateOf(false) }

    // The preview handler sees each key event, down and up, before the focused child does, so
    // every key calls showOverlay even when a button then handles it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                state.showOverlay()
                // Centre, Enter and numpad Enter all count as select.
                val isSelectKey = event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.NumPadEnter
                // A select key-down is recorded and passed on with false, so the focused button
                // still gets it. Only a select key-up with no recorded down is swallowed, because
                // its down went to the player box before the overlay existed. Once a down has been
                // seen, later ups pass through and click the focused button. Every other key
                // returns false.
                if (isSelectKey && event.type == KeyEventType.KeyDown) {
                    selectKeyDown = true
                    false
                } else {
                    // Swallow the key-up of the press that opened the overlay.
                    isSelectKey && event.type == KeyEventType.KeyUp && !selectKeyDown
                }
            },
    ) {
        // A 280 dp scrim along the bottom edge that fades from transparent to 94 % of the deep
        // background, so the text and controls above it stay legible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, VelrevelColors.INSTANCE.backgroundDeep.color.copy(alpha = 0.94f)),
                    ),
                ),
        )

        // When remoteMessage is not null, it shows in the top-right corner with a small highlight
        // dot after it. When it is null, nothing is drawn there.
        val cornerLabel = state.remoteMessage
        if (cornerLabel != null) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 22.dp, end = 30.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = cornerLabel,
                    color = VelrevelColors.INSTANCE.textDim.color,
                    fontSize = 12.sp,
                    fontFamily = AppFontFamily,
                    style = ShadowTextStyle,
                )
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(VelrevelColors.INSTANCE.highlight.color),
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 36.dp)
                .padding(bottom = 24.dp),
        ) {
            // Maps the status strings to German labels. "playing" and any unknown status give
            // null, which leaves out the status row and its spacer.
            val statusLabel = when (state.status) {
                "paused" -> "Pausiert"
                "reconnecting" -> "Verbindung wird wiederhergestellt\u2026"
                "buffering" -> "L\u00e4dt\u2026"
                "error" -> "Sender gerade nicht erreichbar"
                else -> null
            }
            if (statusLabel != null) {
                Row {
                    // The weighted spacer takes all spare width, so the status label sits at the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = statusLabel,
                        color = VelrevelColors.INSTANCE.textDim.color,
                        fontSize = 12.sp,
                        fontFamily = AppFontFamily,
                        style = ShadowTextStyle,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }

            Row(verticalAlignment = Alignment.Bottom) {
                val currentChannel = state.currentChannel
                val channelNumber = if (currentChannel != null) {
                    // The number is the channel's 1-based position in state.sourceChannels, found by
                    // URL as elsewhere. A channel not in the list gives -1 + 1 = 0, which hides the
                    // number.
                    state.sourceChannels.indexOfFirst { it.url == currentChannel.url } + 1
                } else {
                    0
                }
                if (channelNumber > 0) {
                    Text(
                        text = channelNumber.toString(),
                        color = VelrevelColors.INSTANCE.highlight.color,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = AppFontFamily,
                        style = ShadowTextStyle,
                    )
                    Spacer(Modifier.width(14.dp))
                }
                // With no current channel the name is an empty string, and channelNumber above is
                // 0, so the row shows nothing.
                Text(
                    text = state.currentChannel?.name ?: "",
                    color = VelrevelColors.INSTANCE.textLight.color,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFontFamily,
                    style = ShadowTextStyle,
                )
            }

            // epg is null when there is no current channel. A current entry whose title is a
            // placeholder is treated as absent, which also hides its time range.
            val epg = state.currentChannel?.let { state.nowNext(it) }
            val now = epg?.now?.takeUnless { isPlaceholderTitle(it.title) }
            if (now != null) {
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = now.title,
                        color = VelrevelColors.INSTANCE.textLight.color,
                        fontSize = 18.sp,
                        fontFamily = AppFontFamily,
                        style = ShadowTextStyle,
                    )
                    Spacer(Modifier.width(14.dp))
                    // The start and end are shown as a 24-hour range, for example "20:15 – 21:45",
                    // using formatTime.
                    Text(
                        text = formatTime(now.start) + " \u2013 " + formatTime(now.stop),
                        color = Color(0xFFD7DBE0),
                        fontSize = 14.sp,
                        fontFamily = AppFontFamily,
                        style = ShadowTextStyle,
                    )
                }
            }

            // Next is hidden when its title is a placeholder or equals the current title, so two
            // entries with the same title do not show one programme twice.
            val next = epg?.next?.takeUnless { isPlaceholderTitle(it.title) || it.title == now?.title }
            if (next != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Danach: " + next.title + " (" + formatTime(next.start) + ")",
                    color = VelrevelColors.INSTANCE.textDim.color,
                    fontSize = 14.sp,
                    fontFamily = AppFontFamily,
                    style = ShadowTextStyle,
                )
            }

            Spacer(Modifier.height(12.dp))

            // Progress of the running programme, else of the seekable stream.
            var progress = 1f
            if (now != null && now.stop > now.start) {
                // Guarded by stop > start, so the division is never by zero. Example: start 0, end
                // 3,600,000, clock at 900,000 gives 0.25. coerceIn clamps a clock before start or
                // past end.
                progress = ((System.currentTimeMillis() - now.start).toFloat() / (now.stop - now.start)).coerceIn(0f, 1f)
            } else if (!state.isLive && state.durationMs > 0L) {
                // Needs durationMs (the duration) > 0 to avoid dividing by zero. Live streams without a programme
                // keep the default 1f, a full bar.
                progress = (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
            }
            // Progress is worked out during composition from the clock or from positionMs, and
            // changes only when Overlay recomposes. Nothing here schedules a redraw as time
            // passes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Color(0x59FFFFFF)),
            ) {
                // The filled part takes the progress fraction of the track width: 0.25 fills a
                // quarter, and the live default 1f fills all of it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(3.dp)
                        .background(VelrevelColors.INSTANCE.highlight.color),
                )
            }

            Spacer(Modifier.height(16.dp))

            // In the error state the retry pill takes first focus. In every other state the
            // play/pause button does. The stop button is present in both branches.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (state.status == "error") {
                    PillButton(
                        text = "Erneut versuchen",
                        focusRequester = controlsFocusRequester,
                        onClick = { state.retry() },
                    )
                    Spacer(Modifier.width(10.dp))
                    IconButton(
                        icon = ControlIcon.STOP,
                        contentDescription = "Beenden",
                        onClick = { state.closePlayer() },
                    )
                } else {
                    // Only "paused" shows the play icon and the label "Weiter". Every other
                    // status, buffering included, shows pause.
                    val icon = if (state.status == "paused") ControlIcon.PLAY else ControlIcon.PAUSE
                    val label = if (state.status == "paused") "Weiter" else "Pause"
                    IconButton(
                        icon = icon,
                        contentDescription = label,
                        focusRequester = controlsFocusRequester,
                        onClick = { state.player.togglePlayPause() },
                    )
                    Spacer(Modifier.width(10.dp))
                    IconButton(
                        icon = ControlIcon.STOP,
                        contentDescription = "Beenden",
                        onClick = { state.closePlayer() },
                    )
                }

                // The audio button appears only when there is more than one track. Each click
                // calls cycleAudioTrack(1). If no track is marked selected, the label falls back
                // to a dash.
                if (state.audioTracks.size > 1) {
                    Spacer(Modifier.width(10.dp))
                    val selectedTrack = state.audioTracks.firstOrNull { it.selected }
                    val trackLabel = selectedTrack?.label ?: "\u2013"
                    PillButton(
                        text = "Ton: " + trackLabel,
                        onClick = { state.cycleAudioTrack(1) },
                    )
                }

                // The weighted spacer pushes the channel-change hint to the right edge of the
                // control row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "\u25b2 \u25bc Sender wechseln",
                    color = VelrevelColors.INSTANCE.textMuted.color,
                    fontSize = 12.sp,
                    fontFamily = AppFontFamily,
                    style = ShadowTextStyle,
                )
            }
        }
    }
}

/**
 * Text button shaped as a pill: a 999 dp corner radius is larger than half its height, so the ends
 * are fully round. The focus requester is attached only when a caller passes one, and only the
 * first control of the overlay does.
 */
@Composable
private fun PillButton(
    text: String,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val buttonModifier = if (focusRequester != null) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }
    Surface(
        onClick = onClick,
        modifier = buttonModifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(999.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = VelrevelColors.INSTANCE.surface.color.copy(alpha = 0.75f),
            contentColor = VelrevelColors.INSTANCE.textLight.color,
            focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContentColor = VelrevelColors.INSTANCE.shadow.color,
        ),
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFontFamily,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
            style = ShadowTextStyle,
        )
    }
}

/**
 * Round 46 dp button whose symbol is drawn on a 15 dp Canvas. With no visible text, the semantics
 * content description names it for accessibility services.
 */
@Composable
private fun IconButton(
    icon: ControlIcon,
    contentDescription: String,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val buttonModifier = if (focusRequester != null) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }
    Surface(
        onClick = onClick,
        modifier = buttonModifier.semantics {
            this.contentDescription = contentDescription
        },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = VelrevelColors.INSTANCE.surface.color.copy(alpha = 0.75f),
            contentColor = VelrevelColors.INSTANCE.textLight.color,
            focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContentColor = VelrevelColors.INSTANCE.shadow.color,
        ),
    ) {
        // Read here, in composable scope, because the Canvas draw lambda cannot read composition
        // locals. Surface sets this colour to contentColor or focusedContentColor, so the symbol
        // follows the focus state.
        val tint = LocalContentColor.current
        Box(
            modifier = Modifier.size(46.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier
                    .size(15.dp),
            ) {
                when (icon) {
                    ControlIcon.PLAY -> {
                        // A triangle from the top-left corner to the middle of the right edge to
                        // the bottom-left corner, so it points right.
                        val path = Path().apply {
                            moveTo(0f, 0f)
                            lineTo(size.width, size.height / 2f)
                            lineTo(0f, size.height)
                            close()
                        }
                        drawPath(path, color = tint)
                    }
                    ControlIcon.PAUSE -> {
                        // Two bars, each 30 % of the width, sit at the left and right edges with a
                        // 40 % gap between them. On the 15 dp canvas that gives 4.5 dp bars and a
                        // 6 dp gap.
                        val barWidth = size.width * 0.3f
                        drawRect(color = tint, size = Size(barWidth, size.height))
                        drawRect(
                            color = tint,
                            topLeft = Offset(size.width - barWidth, 0f),
                            size = Size(barWidth, size.height),
                        )
                    }
                    // With no size given, drawRect fills the whole canvas, which draws a solid
                    // square.
                    ControlIcon.STOP -> drawRect(color = tint)
                }
            }
        }
    }
}

/**
 * Builds a new formatter on each call with the pattern "HH:mm" (a 24-hour clock) and the default
 * time zone, so epoch millis become local wall-clock time, for example "20:15".
 */
private fun formatTime(millis: Long): String =
    SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(millis))

/** The symbols the round overlay buttons draw. */
private enum class ControlIcon { PLAY, PAUSE, STOP }
