package device.auth

import android.content.Context
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * OAuth device authorization grant against the server's OIDC provider, with
 * refresh-token support. Endpoints are discovered from the provider's
 * .well-known/openid-configuration; the server base URL is the only input.
 */
class DeviceAuthClient(context: Context) {

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** What the user sees while the server waits for them. */
    data class DeviceSession(
        val deviceCode: String,
        val userCode: String,
        val verificationUri: String,
        val verificationUriComplete: String,
        var intervalSeconds: Int,
        val expiresInSeconds: Int
    )

    sealed class PollResult {
        data object Pending : PollResult()
        data class Success(val username: String) : PollResult()
        data object Denied : PollResult()
    }

    /** Calls the server's SSO-status endpoint and pins the issuer + client id. */
    suspend fun fetchServerConfig(baseUrl: String): ServerConfig = withContext(Dispatchers.IO) {
        val base = baseUrl.trimEnd('/')
        val json = JSONObject(httpGet("$base/api/accounts/oidc/status/"))
        val config = ServerConfig(
            issuer = json.optString("issuer"),
            clientId = json.optString("device_client_id"),
            label = json.optString("label")
        )
        // Checked before anything is stored, so a server without device-flow SSO leaves the saved
        // server URL, issuer and client id unchanged.
        if (!json.optBoolean("enabled") || config.issuer.isEmpty() || config.clientId.isEmpty()) {
            throw IllegalArgumentException("Server has no device-flow SSO configured")
        }
        setServerUrl(baseUrl)
        storeIssuer(config.issuer)
        storeClientId(config.clientId)
        config
    }

    /** Starts a device-flow session; the caller shows userCode + the verification URI. */
    suspend fun startDeviceFlow(): DeviceSession = withContext(Dispatchers.IO) {
        val doc = requestDiscovery()
        val endpoint = doc.getString("device_authorization_endpoint")
        val response = JSONObject(
            postForm(
                endpoint,
                mapOf("client_id" to getClientId(), "scope" to "openid profile email offline_access")
            )
        )
        DeviceSession(
            deviceCode = response.getString("device_code"),
            userCode = response.getString("user_code"),
            verificationUri = response.optString("verification_uri"),
            verificationUriComplete = response.optString(
                "verification_uri_complete", response.optString("verification_uri")
            ),
            intervalSeconds = response.optInt("interval", 5).coerceAtLeast(2),
            expiresInSeconds = response.optInt("expires_in", 600)
        )
    }

    /** One poll of the token endpoint for an in-progress session. */
    suspend fun pollForToken(session: DeviceSession): PollResult = withContext(Dispatchers.IO) {
        val doc = requestDiscovery()
        val tokens = JSONObject(
            postForm(
                doc.getString("token_endpoint"),
                mapOf(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code" to session.deviceCode,
                    "client_id" to getClientId()
                ),
                tolerateErrors = true
            )
        )
        when {
            tokens.has("access_token") -> {
                // Tokens are stored first so getUsername reads the username taken from this
                // response's id_token.
                storeTokens(tokens)
                PollResult.Success(getUsername())
            }
            // Both codes mean keep polling; the caller waits intervalSeconds between polls, which
            // slow_down raises by 5 s for this and every later poll.
            tokens.optString("error") == "slow_down" -> { session.intervalSeconds += 5; PollResult.Pending }
            tokens.optString("error") == "authorization_pending" -> PollResult.Pending
            else -> {
                Log.w(TAG, "device flow error: ${tokens.optString("error")}")
                PollResult.Denied
            }
        }
    }

    /** A fresh access token, refreshing silently when the cached one is stale. Null when not signed in or the refresh is refused; throws when the server cannot be reached. */
    suspend fun refreshToken(): String? = withContext(Dispatchers.IO) {
        val cached = prefs.getString("access_token", null)
        // 0 when no expiry is stored, so the check below always falls through to a refresh.
        val expiresAt = prefs.getLong("expires_at", 0L)
        // Served from cache only until 30 s before expiry, so a token is never handed out just as
        // it lapses. Example: stored at t with expires_in 3600 gives expires_at t + 3,600,000 ms,
        // so the cache is used until t + 3,570,000.
        if (cached != null && System.currentTimeMillis() < expiresAt - 30_000) return@withContext cached
        val refresh = prefs.getString("refresh_token", null) ?: return@withContext null
        runCatching {
            val doc = requestDiscovery()
            val tokens = JSONObject(
                postForm(
                    doc.getString("token_endpoint"),
                    mapOf(
                        "grant_type" to "refresh_token",
                        "refresh_token" to refresh,
                        "client_id" to getClientId()
                    )
                )
            )
            storeTokens(tokens)
            tokens.getString("access_token")
        }.getOrElse {
            Log.w(TAG, "token refresh failed", it)
            // An unreachable server is no refused sign-in, so the caller gets the network error.
            if (it is java.io.IOException) throw it
            null
        }
    }

    fun getServerUrl(): String = (prefs.getString("server_url", "") ?: "").trimEnd('/')

    fun setServerUrl(value: String) {
        prefs.edit().putString("server_url", value.trimEnd('/')).apply()
    }

    fun getUsername(): String = prefs.getString("username", "") ?: ""

    /** True once a refresh token is stored, i.e. the user has signed in and can stay signed in. */
    fun hasRefreshToken(): Boolean = prefs.getString("refresh_token", null) != null

    /** Drops the login but keeps the issuer/client-id/server-url. */
    fun clearSession() {
        // The issuer, client id and server URL stay stored, so signing in again needs no new
        // fetchServerConfig.
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .remove("expires_at")
            .remove("username")
            .apply()
    }

    private fun getClientId(): String = prefs.getString("client_id", "") ?: ""

    private fun getIssuer(): String = prefs.getString("issuer", "") ?: ""
    private fun storeClientId(value: String) {
        prefs.edit().putString("client_id", value).apply()
    }

    private fun storeIssuer(value: String) {
        prefs.edit().putString("issuer", value).apply()
    }

    private fun storeTokens(tokens: JSONObject) {
        val editor = prefs.edit()
            .putString("access_token", tokens.getString("access_token"))
            .putLong(
                "expires_at",
                System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000
            )
        // A response without a new refresh token keeps the existing one.
        if (tokens.has("refresh_token")) {
            editor.putString("refresh_token", tokens.getString("refresh_token"))
        }
        // Pull the username out of the id_token payload.
        val payload = tokens.optString("id_token").split(".").getOrNull(1)
        if (payload != null) {
            // A malformed payload is ignored and leaves any earlier username in place.
            runCatching {
                val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8))
                // Falls back to the sub claim when preferred_username is absent.
                editor.putString("username", claims.optString("preferred_username", claims.optString("sub")))
            }
        }
        editor.apply()
    }

    private suspend fun requestDiscovery(): JSONObject = withContext(Dispatchers.IO) {
        // The trailing slash is trimmed so the discovery path has no double slash.
        val issuer = getIssuer().trimEnd('/')
        JSONObject(httpGet("$issuer/.well-known/openid-configuration"))
    }

    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun postForm(
        url: String,
        form: Map<String, String>,
        tolerateErrors: Boolean = false
    ): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Only values are URL-encoded, so keys must already be form-safe.
            val body = form.entries.joinToString("&") { (k, v) ->
                "$k=" + URLEncoder.encode(v, "UTF-8")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Statuses of 400 and above throw unless tolerateErrors is set; otherwise the error
            // body is returned.
            val stream = if (conn.responseCode >= 400) {
                if (!tolerateErrors) throw IllegalStateException("HTTP ${conn.responseCode} from $url")
                conn.errorStream
            } else {
                conn.inputStream
            }
            stream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    data class ServerConfig(val issuer: String, val clientId: String, val label: String)

    companion object {
        private const val TAG = "DeviceAuth"
    }
}
