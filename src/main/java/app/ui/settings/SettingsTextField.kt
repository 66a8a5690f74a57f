package app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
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
    val label: @Composable () -> Unit = {
        Text(text = "M3U-URL", fontFamily = AppFontFamily)
    }
    val supporting: @Composable () -> Unit = {
        Text(text = "XMLTV-EPG-URL (optional)", fontFamily = AppFontFamily)
    }
}
