package testsupport

import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Runs stubs/server/stub_server.py on a free port for one test and stops it on close. */
class StubServer(vararg options: String) : Closeable {
    private val process = ProcessBuilder(
        listOf("python3", "stubs/server/stub_server.py", "--port", "0", "--https-port", "0", "--quiet") + options
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    /** http://127.0.0.1:<port>, read from the line the server prints when it is ready. */
    val baseUrl: String = process.inputStream.bufferedReader().readLine()
        ?.let { Regex("http://127\\.0\\.0\\.1:\\d+").find(it)?.value }
        ?: error("stub server did not start")

    /** A form POST to the server, as its approve page or a shell would send it; returns the status. */
    fun post(path: String, vararg form: Pair<String, String>): Int {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        return conn.responseCode.also { conn.disconnect() }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
