package app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import dev.velrevel.tv.ChannelController

@Composable
fun AdvancedScreen(state: ChannelController) {
    // Remembered without a key, so the field starts from the source's M3U URL only on first
    // composition. Later changes in the source do not reach the field while the screen stays
    // composed.
    var m3uUrl by remember { mutableStateOf(state.source.m3uUrl) }
    // Same rule as the M3U URL: the source's EPG URL is read once, and after that the field holds
    // only what the user typed.
    var epgUrl by remember { mutableStateOf(state.source.epgUrl) }
    // Starts empty, so no status line is shown until a load finishes.
    var status by remember { mutableStateOf("") }
    // Recomposes the screen each time the source's loading state emits. The progress text below
    // depends on this.
    val loading by state.source.getLoadingState().collectAsState()

    // Built on every composition and shared by both URL fields, so both fields always look the
    // same.
    val fieldColors = TextFieldDefaults.colors(
        focusedTextColor = VelrevelColors.INSTANCE.textLight.color,
        unfocusedTextColor = VelrevelColors.INSTANCE.textMuted.color,
        focusedContainerColor = VelrevelColors.INSTANCE.surface.color,
        unfocusedContainerColor = VelrevelColors.INSTANCE.surface.color,
        cursorColor = VelrevelColors.INSTANCE.highlight.color,
        focusedIndicatorColor = VelrevelColors.INSTANCE.highlight.color,
        unfocusedIndicatorColor = VelrevelColors.INSTANCE.borderGray.color,
        focusedLabelColor = VelrevelColors.INSTANCE.highlight.color,
        unfocusedLabelColor = VelrevelColors.INSTANCE.textDim.color
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 20.dp)
    ) {
        Text(
            text = "Erweitert",
            color = VelrevelColors.INSTANCE.textLight.color,
            fontSize = 22.sp,
            fontFamily = AppFontFamily
        )
        Spacer(Modifier.height(4.dp))
        val serverUrl = state.auth.getServerUrl()
        // An empty server URL is shown as "—". Otherwise the URL is appended after "Server: ".
        Text(
            text = "Eigene M3U-Quelle (ErsatzTV, Threadfin, Tunarr …) — optionales XMLTV-EPG. Server: " +
                serverUrl.ifEmpty { "—" },
            color = VelrevelColors.INSTANCE.textDim.color,
            fontSize = 13.sp,
            fontFamily = AppFontFamily
        )
        // Used both above the URL fields and above the button row, so the gaps match.
        val sectionSpacing = 18.dp
        Spacer(Modifier.height(sectionSpacing))
        // Shared by both URL fields so they line up.
        val fieldWidth = 600.dp
        SettingsTextField(
            value = m3uUrl,
            onValueChange = { m3uUrl = it },
            label = TextFieldStyle.m3uLabel,
            colors = fieldColors,
            modifier = Modifier.width(fieldWidth),
            textStyle = TextStyle(fontSize = 14.sp)
        )
        Spacer(Modifier.height(12.dp))
        SettingsTextField(
            value = epgUrl,
            onValueChange = { epgUrl = it },
            label = TextFieldStyle.epgLabel,
            colors = fieldColors,
            modifier = Modifier.width(fieldWidth),
            textStyle = TextStyle(fontSize = 14.sp)
        )
        Spacer(Modifier.height(sectionSpacing))

        // Used both as the horizontal gap between the buttons and as the vertical gap above the
        // status line.
        val buttonSpacing = 10.dp
        Row {
            ActionButton("Quelle laden") {
                // The previous result is cleared before the new load starts, so an old count or
                // error is not shown beside the new progress.
                status = ""
                // Both URLs are trimmed before loading, so "  a  " is sent as "a". An empty field
                // is passed on as an empty string. The callback writes the outcome into the status.
                state.source.load(m3uUrl.trim(), epgUrl.trim()) { result ->
                    // A success shows the count, e.g. 120 gives "120 Sender geladen". Any failure
                    // shows one fixed error text with no detail.
                    status = result.fold(
                        onSuccess = { "$it Sender geladen" },
                        onFailure = { "Fehler: Quelle nicht ladbar" }
                    )
                }
            }
            Spacer(Modifier.width(buttonSpacing))
            ActionButton("Zurück") {
                // Only switches the screen back to settings. Typed URLs are not kept in the source
                // unless a load was run.
                state.screen = ChannelController.Screen.SETTINGS
            }
        }
        Spacer(Modifier.height(buttonSpacing))
        // A running load takes priority over the last result message. During "loading_channels"
        // or "loading_epg" the stored status is hidden, not cleared; any other value falls back to
        // the stored status.
        val statusText = when (loading) {
            "loading_channels" -> "Lade Senderliste…"
            "loading_epg" -> "Lade EPG…"
            else -> status
        }
        // An empty status produces no text at all. This is the case at start and right after a
        // load is triggered.
        if (statusText.isNotEmpty()) {
            Text(
                text = statusText,
                color = VelrevelColors.INSTANCE.textMuted.color,
                fontSize = 13.sp,
                fontFamily = AppFontFamily
            )
        }
    }
}
