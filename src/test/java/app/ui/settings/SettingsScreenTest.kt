/*
 * Renders SettingsScreen on a television-sized configuration and clicks four clubs by their names.
 * The fourth click must be refused: a German notice appears on screen, and the controller's teams
 * keep only the first three keys.
 */
package app.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.bundesliga.ChannelRepository
import app.bundesliga.SourceRepository
import dev.velrevel.tv.ChannelController
import device.auth.DeviceAuthClient
import media.player.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun fourthClubIsRefusedWithAWordOnScreen() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val auth = DeviceAuthClient(activity)
        val state = ChannelController(
            activity, PlayerController(activity) {}, SourceRepository(activity), auth, ChannelRepository(activity, auth)
        )
        activity.setContent { SettingsScreen(state) }
        try {
            // performScrollTo comes before each click because a club may sit outside the 960 × 540
            // dp viewport, and a node off screen cannot take the click.
            for (club in listOf("FC Bayern München", "Borussia Dortmund", "RB Leipzig", "Bayer 04 Leverkusen")) {
                compose.onNodeWithText(club).performScrollTo().performClick()
            }

            // The notice text must match exactly, dash included.
            compose.onNodeWithText("Schon drei Vereine gewählt — erst einen abwählen.").assertExists()
            // The fourth club's key is missing from the set, so the refusal also leaves the state
            // unchanged.
            assertEquals(setOf("bayern", "bvb", "leipzig"), state.teams)
        } finally {
            // The player's media session id is unique per process.
            state.player.release()
        }
    }
}
