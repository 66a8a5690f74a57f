/*
 * Shows a downloading status, then runs UpdateChecker.installUpdate and passes its outcome to
 * updateText for updateState.
 */
package app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.velrevel.tv.ChannelController
import app.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.downloadUpdateTask(
    context: Context,
    controller: ChannelController,
    updateState: MutableState<String>,
) {
    updateText(updateState, "Update wird heruntergeladen…")
    // A non-null installUpdate result is shown as it is; null shows the installer-opening message.
    updateText(updateState, UpdateChecker.installUpdate(context, controller) ?: "Installation wird geöffnet…")
}
