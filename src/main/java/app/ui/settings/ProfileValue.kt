/*
 * Shows the entry at currentIndex through valueWithCaret; the index must be in range.
 */
package app.ui.settings

import androidx.compose.runtime.Composable

@Composable
internal fun ProfileValue(
    currentValues: List<String>,
    currentIndex: Int,
) {
    valueWithCaret(currentValues[currentIndex])
}
