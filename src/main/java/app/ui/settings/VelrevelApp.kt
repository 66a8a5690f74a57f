// Composables for the app shell. All of them read and write one shared ChannelController, and
// every page change goes through state.screen.
package app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import dev.velrevel.tv.ChannelController
import dev.velrevel.tv.R

/**
 * Root screen. It routes by the current Screen, installs back handling, and lays the player
 * screen and the digit badge over the page.
 */
@Composable
fun VelrevelApp(state: ChannelController) {
    // Back is intercepted only off LIVE and WELCOME and only while the player is closed. In every other
    // case the press goes on to the next handler.
    BackHandler(
        enabled = !state.isPlayerOpen &&
            state.screen != ChannelController.Screen.LIVE &&
            state.screen != ChannelController.Screen.WELCOME
    ) {
        // Back leaves the advanced page for the settings, any other page for the live screen.
        state.screen = if (state.screen == ChannelController.Screen.ADVANCED) {
            ChannelController.Screen.SETTINGS
        } else {
            ChannelController.Screen.LIVE
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VelrevelColors.INSTANCE.backgroundDeep.color)
    ) {
        // The branch order sets precedence. The welcome screen replaces everything, including the
        // top bar. The error screen shows only while the player is closed, so an open player hides
        // an error.
        if (state.screen == ChannelController.Screen.WELCOME) {
            WelcomeScreen(state)
        } else if (state.errorState != ChannelController.ErrorKind.NONE && !state.isPlayerOpen) {
            ErrorScreen(state)
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                TopBar(state)
                // Only LIVE, SETTINGS and ADVANCED draw content below the top bar.
                when (state.screen) {
                    ChannelController.Screen.LIVE -> LiveScreen(state)
                    ChannelController.Screen.SETTINGS -> SettingsScreen(state)
                    ChannelController.Screen.ADVANCED -> AdvancedScreen(state)
                    // WELCOME is handled before the column is built, so this case draws nothing.
                    ChannelController.Screen.WELCOME -> {}
                }
            }
        }

        // The player screen and the digit badge come after the page in the box, so they draw over
        // it. The badge comes last and sits on top of everything.
        // This runs whatever page was chosen above, the welcome and error screens included.
        if (state.isPlayerOpen) {
            PlayerScreen(state)
        }
        // An empty string hides the badge. Any non-empty value shows it, even one that is not a
        // number.
        if (state.typedDigits.isNotEmpty()) {
            DigitBadge(state)
        }
    }
}

/**
 * Shows the typed digits and the name of the channel at that position. When no channel matches,
 * it shows "kein Sender" in the dim text colour.
 */
@Composable
private fun DigitBadge(state: ChannelController) {
    // The typed digits pick a channel by its 1-based position.
    // toIntOrNull gives null for non-digits or for values past the Int range. getOrNull gives
    // null for 0, for negatives or for a position past the list. For example, "3" picks index 2
    // and "0" picks nothing.
    val channel = state.typedDigits.toIntOrNull()?.let { state.sourceChannels.getOrNull(it - 1) }

    Column(
        modifier = Modifier
            .padding(top = 60.dp, end = 48.dp)
            .fillMaxSize()
            .wrapContentSize(Alignment.TopEnd)
            .clip(RoundedCornerShape(14.dp))
            .background(VelrevelColors.INSTANCE.surface.color)
            .padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.End
    ) {
        // The typed text is shown as entered, so leading zeros stay visible even though "007"
        // selects the seventh channel.
        Text(
            text = state.typedDigits,
            color = VelrevelColors.INSTANCE.textLight.color,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFontFamily,
            letterSpacing = 2.sp
        )
        // A channel without a name still reads "kein Sender", but in the muted colour. The colour
        // tests the channel, not its name, so only a missing channel turns dim.
        Text(
            text = channel?.name ?: "kein Sender",
            color = if (channel != null) {
                VelrevelColors.INSTANCE.textMuted.color
            } else {
                VelrevelColors.INSTANCE.textDim.color
            },
            fontSize = 13.sp,
            fontFamily = AppFontFamily
        )
    }
}

/**
 * Round button that runs the given callback on click.
 */
@Composable
private fun GearButton(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.semantics {
            // The gear shows only an icon, so this label gives accessibility services something
            // to announce.
            contentDescription = "Einstellungen"
        },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = VelrevelColors.INSTANCE.surface.color,
            contentColor = VelrevelColors.INSTANCE.textMuted.color,
            focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContentColor = VelrevelColors.INSTANCE.shadow.color
        )
    ) {
        // Placeholder art for the gear icon, tinted with the Surface's content colour so the
        // focused and unfocused states differ.
        Image(
            painter = painterResource(R.drawable.ic_settings),
            contentDescription = null,
            modifier = Modifier
                .padding(8.dp)
                .size(20.dp),
            colorFilter = ColorFilter.tint(LocalContentColor.current)
        )
    }
}

/**
 * Title on the left, then a flexible gap. After that come the remote message and the update chip,
 * each only when its value is non-null, and the gear is always last.
 */
@Composable
private fun TopBar(state: ChannelController) {
    Row(
        modifier = Modifier.padding(horizontal = 40.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "VELREVEL",
            color = VelrevelColors.INSTANCE.textLight.color,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFontFamily,
            letterSpacing = 4.sp
        )
        Spacer(Modifier.weight(1f))
        // Any non-null message, even an empty one, shows the dot and the text.
        val remoteMessage = state.remoteMessage
        if (remoteMessage != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(VelrevelColors.INSTANCE.highlight.color)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = remoteMessage,
                    color = VelrevelColors.INSTANCE.textMuted.color,
                    fontSize = 13.sp,
                    fontFamily = AppFontFamily
                )
            }
            Spacer(Modifier.width(18.dp))
        }
        // A non-null value shows the chip, and its text is appended to "Update " in the label.
        val update = state.updateVersion
        if (update != null) {
            // The update chip always opens SETTINGS, unlike the gear, which toggles.
            UpdateChip(update) { state.screen = ChannelController.Screen.SETTINGS }
            Spacer(Modifier.width(10.dp))
        }
        // The gear switches between the live screen and the settings.
        GearButton {
            // From ADVANCED the gear returns to LIVE, whereas back from ADVANCED goes to SETTINGS.
            state.screen = if (state.screen == ChannelController.Screen.LIVE) {
                ChannelController.Screen.SETTINGS
            } else {
                ChannelController.Screen.LIVE
            }
        }
    }
}

/**
 * Button labelled "Update " followed by the given text, which runs the callback on click.
 */
@Composable
private fun UpdateChip(text: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(999.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = VelrevelColors.INSTANCE.transparentTint.color,
            contentColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContainerColor = VelrevelColors.INSTANCE.highlight.color,
            focusedContentColor = VelrevelColors.INSTANCE.shadow.color
        )
    ) {
        Text(
            text = "Update $text",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = AppFontFamily
        )
    }
}
