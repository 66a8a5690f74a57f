/*
 * Renders LiveScreen on a television-sized Robolectric configuration. Before any repository
 * exists, the screen is fed a cached channel list written straight into the "source" preferences,
 * and the test checks that a playlist entry listed twice shows up as two rows.
 */
package app.ui.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.bundesliga.ChannelRepository
import app.bundesliga.SourceRepository
import dev.velrevel.tv.ChannelController
import device.auth.DeviceAuthClient
import m3u.Channel
import m3u.M3uParser
import media.player.PlayerController
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LiveScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aPlaylistThatRepeatsAnEntryListsItTwice() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val entry = "#EXTINF:-1 group-title=\"Sport\",Twice\nhttp://127.0.0.1/twice\n"
        // The same entry text appears twice, so the parsed list holds two equal channels.
        val list = M3uParser.INSTANCE.parse("#EXTM3U\n$entry$entry")
        // commit writes synchronously, so the cache is in place before the SourceRepository below
        // reads it.
        activity.getSharedPreferences("source", 0).edit()
            .putString("channels_cache", Channel.companion.toJsonArray(list).toString()).commit()
        val auth = DeviceAuthClient(activity)
        val state = ChannelController(
            activity, PlayerController(activity) {}, SourceRepository(activity), auth, ChannelRepository(activity, auth)
        )
        activity.setContent { LiveScreen(state) }
        try {
            // Both copies must be shown; if the screen or the cache dropped duplicates, only one
            // node would match.
            compose.onAllNodesWithText("Twice").assertCountEquals(2)
        } finally {
            // Releasing in finally frees the player even if the assertion fails.
            state.player.release()
        }
    }
}
