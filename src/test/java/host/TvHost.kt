package host

import android.app.QueuedWork
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import dev.velrevel.tv.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/**
 * The host of the start command (tools/start-tv), not a test: the normal test run skips it because
 * its name does not end in Test. It runs MainActivity as a TV would, with the main looper following
 * the wall clock, until the word `quit` arrives in target/host/keys. Remote keys come as words in
 * that file; the screen goes to target/host/screen.png; the app's data lives in .tv-data/ between
 * starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [RealTimeAudioTrack::class])
class TvHost {
    private val out = File("target/host").absoluteFile
    private val saved = File(".tv-data").absoluteFile
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private lateinit var activity: MainActivity
    private var lastTick = 0L
    private var lastAuto = 0L
    private var shots = 0

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Logs are printed, not kept: a long run would otherwise hold every line in memory.
        ShadowLog.setCaptureLogsEnabled(false)
        // Frames as handler messages every 16 ms of the looper's clock. Robolectric's vsync moves the
        // clock itself (a running animation then races ahead of the wall clock) and, paused, hands one
        // shared vsync to whichever Choreographer listens first (the player's thread has one too).
        ReflectionHelpers.setStaticField(Choreographer::class.java, "USE_VSYNC", false)
        Choreographer.setFrameDelay(16)
        if (saved.isDirectory) saved.copyRecursively(app.dataDir, overwrite = true)
        // A TV on a home network: its active network reaches the internet (Robolectric's does not).
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
        // A TV is not in touch mode, so D-pad focus works as on the device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        activity = controller.get()
        val keys = RandomAccessFile(File(out, "keys"), "r")
        var pending = ""
        lastTick = System.currentTimeMillis()
        lastAuto = lastTick
        runFor(500)
        screen()
        println("host: started; screen ${File(out, "screen.png")}, keys ${File(out, "keys")}, data $saved")
        try {
            while (true) {
                tick()
                val bytes = ByteArray((keys.length() - keys.filePointer).toInt())
                keys.readFully(bytes)
                pending += String(bytes)
                val end = pending.indexOf('\n')
                if (end < 0) continue
                val line = pending.substring(0, end)
                pending = pending.substring(end + 1)
                val words = line.trim().split(Regex("\\s+"))
                if (words[0].isEmpty()) continue
                if (words[0] == "quit") break
                if (!input(words)) continue
                shots++
                val name = "shot-%04d-%s.png".format(shots, words.joinToString("").replace(Regex("[^A-Za-z0-9]"), ""))
                screen().copyTo(File(out, name), overwrite = true)
                save()
                println("host: $line -> $name")
            }
        } finally {
            controller.pause().stop().destroy()
            save()
            println("host: stopped; data saved to $saved")
        }
    }

    /** Runs one word; false (after a short message) when it is not one. */
    private fun input(words: List<String>): Boolean {
        val word = words[0]
        val code = KEYS[word]
        when {
            code != null && words.size == 1 -> press(code)
            word == "longok" && words.size == 1 -> longPress(KeyEvent.KEYCODE_DPAD_CENTER)
            word == "wait" && words.size == 2 && words[1].toDoubleOrNull() != null -> runFor((words[1].toDouble() * 1000).toLong())
            word == "shot" && words.size == 1 -> {}
            // A phone keyboard or a remote's text entry: the rest of the line as typed keys.
            word == "type" && words.size > 1 -> typeText(words.drop(1).joinToString(" "))
            else -> {
                println("host: unknown word '${words.joinToString(" ")}' (0-9, ${KEYS.keys.filter { it.length > 1 }.joinToString(", ")}, longok, type TEXT, wait N, shot, quit)")
                return false
            }
        }
        return true
    }

    private fun press(code: Int) {
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, SOURCE))
        runFor(80)
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, SOURCE))
        runFor(300)
    }

    /** A held key as Android delivers it: repeats after 500 ms, the first one flagged as long press. */
    private fun longPress(code: Int) {
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, SOURCE))
        runFor(500)
        for (repeat in 1..3) {
            val flags = KeyEvent.FLAG_FROM_SYSTEM or (if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0)
            send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags, SOURCE))
            runFor(if (repeat == 3) 500 else 50)
        }
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            KeyEvent.FLAG_FROM_SYSTEM or KeyEvent.FLAG_CANCELED_LONG_PRESS, SOURCE))
        runFor(300)
    }

    private fun typeText(text: String) {
        for (event in KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).orEmpty()) {
            send(event)
            runFor(20)
        }
    }

    /**
     * Through the window's input pipeline, as a device delivers a key: the activity first, then, for
     * a D-pad key nobody took, the platform's focus navigation (Robolectric's own key helpers skip it).
     */
    private fun send(event: KeyEvent) {
        val root = ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView, "getViewRootImpl")
        ReflectionHelpers.callInstanceMethod<Any>(root, "dispatchInputEvent", ReflectionHelpers.ClassParameter.from(InputEvent::class.java, event))
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) tick()
    }

    /** Advances the main looper by the wall-clock time since the last tick (about 16 ms). */
    private fun tick() {
        Thread.sleep((lastTick + 16 - System.currentTimeMillis()).coerceIn(0, 16))
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick))
        lastTick = now
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("host: app started an activity: action=${intent.action} data=${intent.data} type=${intent.type} " +
                "flags=0x${Integer.toHexString(intent.flags)} component=${intent.component}")
        }
        if (now - lastAuto >= 5000) {
            lastAuto = now
            screen()
            save()
        }
    }

    /** Draws the window into target/host/screen.png and returns that file. */
    private fun screen(): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val part = File(out, "screen.png.part")
        part.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val png = File(out, "screen.png")
        part.renameTo(png)
        return png
    }

    /** Copies the app's data dir (without caches) to .tv-data, dropping what the app deleted. */
    private fun save() {
        QueuedWork.waitToFinish()
        mirror(app.dataDir, saved, setOf("cache", "code_cache"))
    }

    private fun mirror(from: File, to: File, skip: Set<String> = emptySet()) {
        to.mkdirs()
        val names = from.list().orEmpty().filter { it !in skip }.toSet()
        to.listFiles().orEmpty().filter { it.name !in names }.forEach { it.deleteRecursively() }
        for (name in names) {
            val source = File(from, name)
            val target = File(to, name)
            if (source.isDirectory) mirror(source, target)
            else if (source.length() != target.length() || source.lastModified() != target.lastModified()) {
                source.copyTo(target, overwrite = true)
                target.setLastModified(source.lastModified())
            }
        }
    }

    companion object {
        private const val SOURCE = InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD
        private val KEYS = (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it } + mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "enter" to KeyEvent.KEYCODE_ENTER, "back" to KeyEvent.KEYCODE_BACK,
            "del" to KeyEvent.KEYCODE_DEL, "tab" to KeyEvent.KEYCODE_TAB,
            "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
            "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "stop" to KeyEvent.KEYCODE_MEDIA_STOP,
            "rewind" to KeyEvent.KEYCODE_MEDIA_REWIND, "ffwd" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            "chup" to KeyEvent.KEYCODE_CHANNEL_UP, "chdown" to KeyEvent.KEYCODE_CHANNEL_DOWN,
        )
    }
}
