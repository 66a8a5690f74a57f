package app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle

/** A one-line URL field of the advanced page. */
@Composable
fun SettingsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    colors: TextFieldColors,
    modifier: Modifier,
    textStyle: TextStyle
) {
    val focusManager = LocalFocusManager.current
    TextField(
        value = value,
        onValueChange = onValueChange,
        // On the remote, up and down leave the one-line field for the field or button beside it
        // instead of moving the cursor to the start or end.
        modifier = modifier.onPreviewKeyEvent { event ->
            when {
                event.type != KeyEventType.KeyDown -> false
                event.key == Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                event.key == Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                else -> false
            }
        },
        textStyle = textStyle,
        label = label,
        singleLine = true,
        colors = colors
    )
}

/**
 * The labels of the source fields. They use material3's Text, which takes the field's focused and
 * unfocused label colours.
 */
object TextFieldStyle {
    val m3uLabel: @Composable () -> Unit = {
        Text(text = "M3U-URL", fontFamily = AppFontFamily)
    }
    val epgLabel: @Composable () -> Unit = {
        Text(text = "XMLTV-EPG-URL (optional)", fontFamily = AppFontFamily)
    }
}
