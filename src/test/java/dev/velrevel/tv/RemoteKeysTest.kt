/*
 * Tests numeric channel entry through MainActivity.onKeyDown. liveState takes the activity's
 * controller, loads a 24-channel playlist from a StubServer into it and switches it to the live
 * screen. press then sends digit key-downs, each of which must be consumed. The test checks
 * typedDigits and currentChannel while advancing the main looper's clock to pin the 1.8 s entry
 * pause.
 */
package dev.velrevel.tv

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import testsupport.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RemoteKeysTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /** The activity's controller, with the stub's playlist loaded and the live screen showing. */
    private fun liveState(stub: StubServer): ChannelController {
        // The field is private, so it is read by reflection, and a rename of the field breaks this
        // lookup.
        val state = MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(compose.activity) as ChannelController
        var result: Result<Int>? = null
        state.source.load("${stub.baseUrl}/playlist.m3u", "") { result = it }
        // The load callback arrives through the main looper, so the loop idles it and sleeps until
        // a result comes or 10 s pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The digit cases below depend on this count of 24 channels.
        assertEquals(24, result!!.getOrThrow())
        state.screen = ChannelController.Screen.LIVE
        return state
    }

    private fun press(vararg digits: Int) = digits.forEach {
        // Digit keycodes are consecutive, so KEYCODE_0 + 7 is KEYCODE_7.
        val code = KeyEvent.KEYCODE_0 + it
        assertEquals(true, compose.activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)))
    }

    @Test
    fun digitsTuneAfterThePauseOrAtOnceWhenNoFurtherDigitFits() = StubServer().use { stub ->
        val state = liveState(stub)
        val list = state.sourceChannels

        // 0 and a number past the 24 channels tune nothing; the buffer clears either way.
        press(0)
        assertEquals("0", state.typedDigits)
        ShadowLooper.idleMainLooper(1_800, TimeUnit.MILLISECONDS)
        assertEquals("", state.typedDigits)
        press(2, 5)
        assertEquals("", state.typedDigits)
        assertEquals(null, state.currentChannel)

        // "3" cannot take a second digit (30 > 24): channel 3 at once.
        press(3)
        assertEquals(list[2], state.currentChannel)
        assertEquals("", state.typedDigits)

        // "1" could become 10–19: it waits 1.8 s for another digit, then tunes channel 1.
        press(1)
        assertEquals("1", state.typedDigits)
        // One millisecond short of the pause nothing changes, and the last millisecond fires the
        // tune.
        ShadowLooper.idleMainLooper(1_799, TimeUnit.MILLISECONDS)
        assertEquals(list[2], state.currentChannel)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(list[0], state.currentChannel)
        assertEquals("", state.typedDigits)

        // "1" then "2" is complete at once: channel 12.
        press(1, 2)
        assertEquals(list[11], state.currentChannel)
        assertEquals("", state.typedDigits)
    }
}
