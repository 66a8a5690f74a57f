/*
 * Starts MainActivity under Robolectric on a 960×540 dp landscape television configuration with no
 * saved data, and checks the first screen: the welcome text is shown and a digit key is not
 * consumed.
 */
package dev.velrevel.tv

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheWelcomeScreenWithNothingSaved() {
        compose.onNodeWithText("Willkommen bei Velrevel").assertIsDisplayed()
        // Digits are ignored on the welcome screen, so the key goes to the default handling.
        compose.runOnUiThread {
            // The key handler runs on the UI thread, and false is what onKeyDown returns when the
            // activity did not take the key.
            assertEquals(false, compose.activity.onKeyDown(KeyEvent.KEYCODE_5, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)))
        }
    }
}
