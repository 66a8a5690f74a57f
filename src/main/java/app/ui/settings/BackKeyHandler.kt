package app.ui.settings

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.lazy.LazyItemScope

internal class BackKeyHandler(
    private val scope: LazyItemScope,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
) {
    // Moves focus to the given requester; the key counts as handled only if that succeeded.
    fun handleBackKey(event: androidx.compose.ui.input.key.KeyEvent) =
        if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown && event.key == androidx.compose.ui.input.key.Key.Back) {
            // runCatching absorbs the exception requestFocus throws when the requester is not
            // attached.
            runCatching { focusRequester.requestFocus() }.isSuccess
        } else {
            false
        }
}
