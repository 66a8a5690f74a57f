package app.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun fourthClubIsRefusedWithAWordOnScreen() {
        val context = RuntimeEnvironment.getApplication()
        val auth = DeviceAuthClient(context)
        val state = ChannelController(
            context, PlayerController(context) {}, SourceRepository(context), auth, ChannelRepository(context, auth)
        )
        compose.setContent { SettingsScreen(state) }

        for (club in listOf("FC Bayern München", "Borussia Dortmund", "RB Leipzig", "Bayer 04 Leverkusen")) {
            compose.onNodeWithText(club).performScrollTo().performClick()
        }

        compose.onNodeWithText("Schon drei Vereine gewählt — erst einen abwählen.").assertExists()
        assertEquals(setOf("bayern", "bvb", "leipzig"), state.teams)
    }
}
