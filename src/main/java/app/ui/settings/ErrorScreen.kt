/*
 * Renders a full-screen error page from the controller's errorState, with German title, message
 * and button text chosen per error kind. For OFFLINE and SERVER, a coroutine keyed on the error
 * kind calls refresh every 20 seconds and stops once the state leaves those kinds. The button
 * triggers a refresh immediately, or logOut when re-login is required.
 */
package app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import dev.velrevel.tv.ChannelController
import kotlinx.coroutines.delay

@Composable
fun ErrorScreen(state: ChannelController) {
    val errorKind = state.errorState
    // Keep retrying in the background while the failure may resolve by itself
    LaunchedEffect(errorKind) {
        // The loop re-reads state.errorState on each pass rather than the captured errorKind, so
        // it exits as soon as a refresh moves the controller out of SERVER or OFFLINE; a change of
        // kind also cancels the effect and restarts it.
        while (state.errorState == ChannelController.ErrorKind.SERVER || state.errorState == ChannelController.ErrorKind.OFFLINE) {
            // Waits 20000 ms before each attempt, so the first automatic retry happens 20 seconds
            // after the error appears.
            delay(20000)
            state.refresh()
        }
    }
    val colors = VelrevelColors.INSTANCE
    // Any kind other than OFFLINE or SERVER, including RELOGIN, falls through to the re-login
    // texts.
    val (title, message, action) = when (state.errorState) {
        ChannelController.ErrorKind.OFFLINE -> Triple("Kein Internet", "Der Fernseher ist gerade nicht mit dem Internet verbunden.\nEs wird automatisch weiter versucht.", "Jetzt erneut versuchen")
        ChannelController.ErrorKind.SERVER -> Triple("Server nicht erreichbar", "Der TV-Server antwortet gerade nicht.\nEs wird automatisch weiter versucht.", "Jetzt erneut versuchen")
        else -> Triple("Bitte neu anmelden", "Deine Anmeldung ist abgelaufen.", "Neu anmelden")
    }
    Column(
        modifier = Modifier.fillMaxSize().background(colors.backgroundDeep.color),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = colors.textLight.color, fontSize = 30.sp, fontFamily = AppFontFamily)
        Spacer(modifier = Modifier.height(10.dp))
        Text(message, color = colors.textMuted.color, fontSize = 15.sp, fontFamily = AppFontFamily, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(26.dp))
        // The click handler re-checks errorState at click time: RELOGIN logs out, and every other
        // kind refreshes at once, independent of the background loop.
        Surface(
            onClick = {
                if (state.errorState == ChannelController.ErrorKind.RELOGIN) {
                    state.logOut()
                } else {
                    state.refresh()
                }
            },
            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = colors.accentAlt.color,
                contentColor = colors.highlight.color,
                focusedContainerColor = colors.highlight.color,
                focusedContentColor = colors.shadow.color
            )
        ) {
            Text(
                action,
                modifier = Modifier.padding(horizontal = 26.dp, vertical = 13.dp),
                fontSize = 16.sp,
                fontFamily = AppFontFamily
            )
        }
    }
}
