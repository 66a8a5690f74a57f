package testsupport

import android.os.SystemClock
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Advances the main looper and clock in 20 ms steps until [done] or [limitMs] of looper time. */
fun idleUntil(limitMs: Long = 60_000, done: () -> Boolean): Boolean {
    val end = SystemClock.uptimeMillis() + limitMs
    while (!done()) {
        if (SystemClock.uptimeMillis() > end) return false
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(1)
    }
    return true
}
