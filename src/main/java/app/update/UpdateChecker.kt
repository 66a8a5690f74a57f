package app.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import dev.velrevel.tv.ChannelController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update for the app.
 *
 * Fetches the latest release, compares its tag_name against the
 * installed version, downloads the APK into the app's cache and
 * launches the package installer via FileProvider.
 */
object UpdateChecker {
  private val updateRunning = AtomicBoolean(false)

  private var downloadUrl: String = ""

  /**
   * Split a version string like "0.11.4" into its numeric components.
   * Components that are not numbers are dropped.
   */
  private fun parseVersion(s: String): List<Int> =
    s.split(".").mapNotNull { it.toIntOrNull() }

  private fun isNewerVersion(latest: String, current: String): Boolean {
    val l = parseVersion(latest)
    val c = parseVersion(current)
    val n = maxOf(l.size, c.size)
    for (i in 0 until n) {
      // Missing components (e.g. "0.11" vs "0.11.0") compare as 0.
      val lv = l.getOrElse(i) { 0 }
      val cv = c.getOrElse(i) { 0 }
      if (lv != cv) return lv > cv
    }
    return false
  }

  /**
   * Query the latest release once. If its tag_name is newer than the
   * installed version, cache the APK download URL and set the
   * controller's status line; otherwise clear it.
   * Returns "v<version>" when an update is available, else null.
   */
  suspend fun checkForUpdate(controller: ChannelController): String? = withContext(Dispatchers.IO) {
    runCatching {
      val json = fetchJson("https://git.example/api/v1/repos/example/velrevel/releases/latest")
      val obj = JSONObject(json)
      val tag = obj.optString("tag_name")
      val version = tag.removePrefix("v")

      // Prefer explicit asset labeled *.apk, else fall back to
      // the raw URL on the apk branch.
      val assets = obj.optJSONArray("assets")
      var url = ""
      if (assets != null) {
        for (i in 0 until assets.length()) {
          val a = assets.getJSONObject(i)
          if (a.optString("name").endsWith(".apk")) {
            url = a.optString("browser_download_url")
            break
          }
        }
      }
      if (url.isEmpty() && version.isNotEmpty()) {
        url = "https://git.example/example/velrevel/raw/branch/apk/velrevel.apk"
      }

      if (url.isNotEmpty() && isNewerVersion(version, "0.11.5")) {
        downloadUrl = url
        withContext(Dispatchers.Main) { controller.updateVersion = "v$version" }
        "v$version"
      } else {
        withContext(Dispatchers.Main) { controller.updateVersion = null }
        null
      }
    }.onFailure { Log.w("UpdateChecker", "check failed: ${it.javaClass.simpleName}") }
      .getOrNull()
  }

  /**
   * Download the APK and launch the Android package installer.
   * Runs on Dispatchers.IO; returns null when the installer is started,
   * or a user-facing message on error.
   */
  suspend fun installUpdate(context: Context, controller: ChannelController): String? {
    if (!updateRunning.compareAndSet(false, true)) return "Update läuft bereits"
    return try {
      withContext(Dispatchers.IO) {
      runCatching {
        // Ensure downloadUrl is populated.
        if (downloadUrl.isEmpty()) {
          checkForUpdate(controller)
        }
        if (downloadUrl.isEmpty()) throw IllegalArgumentException("no update available")

        val dir = File(context.cacheDir, "updates")
        dir.mkdirs()
        val apk = File(dir, "velrevel-update.apk")
        val partApk = File(dir, "velrevel-update.apk.part")
        partApk.delete()

        // Stream to a temporary file first and only promote it to the
        // final path after a successful, complete download.
        val conn = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
          connectTimeout = 15_000
          readTimeout = 120_000
          instanceFollowRedirects = true
        }
        val expected: Long
        try {
          val code = conn.responseCode
          if (code != 200) throw IllegalArgumentException("http $code")
          expected = conn.contentLengthLong
          conn.inputStream.use { input ->
            partApk.outputStream().use { sink -> input.copyTo(sink) }
          }
        } finally {
          conn.disconnect()
        }

        if (partApk.length() <= 0L) throw IllegalArgumentException("empty download")
        if (expected > 0L && partApk.length() != expected) {
          throw IllegalArgumentException("truncated: ${partApk.length()} of $expected")
        }
        apk.delete()
        if (!partApk.renameTo(apk)) throw IllegalArgumentException("rename failed")

        val uri = FileProvider.getUriForFile(
          context,
          "dev.velrevel.tv.fileprovider",
          apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        withContext(Dispatchers.Main) {
          context.startActivity(intent)
        }
        // null = success
        null
      }.getOrElse { e ->
        Log.w("UpdateChecker", "install failed: ${e.javaClass.simpleName}: ${e.message}")
        // Wipe the partial download so the next attempt re-fetches
        // instead of feeding the installer a truncated archive.
        File(context.cacheDir, "updates/velrevel-update.apk.part").delete()
        "Update fehlgeschlagen — später erneut versuchen"
      }
      }
    } finally {
      updateRunning.set(false)
    }
  }

  /**
   * Plain GET, returns the body as a String.
   */
  private fun fetchJson(url: String): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      readTimeout = 15_000
      setRequestProperty("Accept", "application/json")
    }
    return try {
      conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
      conn.disconnect()
    }
  }
}
