/*
 * Asks UpdateChecker for a newer version and hands updateText a German status line to show in
 * updateState.
 */
package app.ui.settings

import androidx.compose.runtime.MutableState
import dev.velrevel.tv.ChannelController
import app.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.checkUpdateTask(
    controller: ChannelController,
    updateState: MutableState<String>,
) {
    val version = UpdateChecker.checkForUpdate(controller)
    // A null version means no update, so the up-to-date message is shown.
    updateText(updateState, if (version == null) "App ist aktuell" else "$version verfügbar")
}
