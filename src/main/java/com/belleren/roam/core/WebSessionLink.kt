package com.belleren.roam.core

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.belleren.roam.channel.StatusHub
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.tracking.HealthMonitor
import com.belleren.roam.tracking.Tracking
import com.belleren.roam.tracking.TrackingService
import com.belleren.roam.tracking.Uploader
import com.belleren.roam.tracking.Watchdog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * Links the web session logged in inside the in-app WebView to this app: reads that
 * session's cookies from the [CookieManager] and exchanges them at `GET /bde/app/link`
 * for a device-bound token plus the tracking config, which are then stored in the session.
 */
object WebSessionLink {
    private const val TAG = "RoamLink"

    /** Header identifying the app on link calls. */
    const val HEADER = "X-Belleren-App"

    /**
     * Link the logged-in web session at [baseUrl] to this app. If [userAgent] is given and
     * not blank it is sent as the request's User-Agent.
     *
     * On success returns `["linked": true, "user_id": Long?, "status": Map]`; otherwise
     * `["linked": false, "reason": String, "http_status": Int]` — reason is `signed_out`
     * when there is no web session.
     */
    suspend fun link(
        context: Context,
        baseUrl: String,
        deviceId: String,
        userAgent: String?,
    ): Map<String, Any?> {
        val app = context.applicationContext
        Core.init(app)
        // Trailing slashes are dropped so "$origin/bde" never holds a double slash; the same
        // origin is what the session stores.
        val origin = baseUrl.trim().trimEnd('/')

        // The WebView cookies are read on the main thread.
        val cookies = withContext(Dispatchers.Main) {
            CookieManager.getInstance().getCookie("$origin/bde")
        }
        // No cookies for the /bde path means no web login, reported as 401 without any network
        // call.
        if (cookies.isNullOrBlank()) return failed("signed_out", 401)

        val (vc, vn) = DeviceInfo.appVersion(app)
        val url = "$origin/bde/app/link".toHttpUrlOrNull()
            ?: return failed("invalid_url", 0)
        val httpUrl = url.newBuilder()
            .addQueryParameter("uuid", deviceId)
            ?.addQueryParameter("model", android.os.Build.MODEL.take(80))
            ?.addQueryParameter("manufacturer", android.os.Build.MANUFACTURER.take(60))
            ?.addQueryParameter("os_version", android.os.Build.VERSION.RELEASE.take(20))
            ?.addQueryParameter("app_version_code", vc.toString())
            ?.addQueryParameter("app_version_name", vn.take(30))
            ?.build() ?: return failed("invalid_url", 0)

        val reqBuilder = Request.Builder()
            .url(httpUrl)
            .get()
            .header("Cookie", cookies)
            .header(HEADER, vc.toString())
            .header("Accept", "application/json")
        if (!userAgent.isNullOrBlank()) reqBuilder.header("User-Agent", userAgent)

        // Redirects are not followed: a 3xx answer means the web session is gone and is
        // reported as "signed_out".
        val noRedirect = Core.api.http.newBuilder().followRedirects(false).build()
        // Assigned inside use so the response is closed before the body is parsed further.
        val http: Pair<Int, JSONObject?>
        try {
            noRedirect.newCall(reqBuilder.build()).execute().use { resp ->
                val raw = resp.body?.string()?.takeIf { it.isNotBlank() }
                // A non-JSON body becomes null instead of throwing, so the status code alone
                // decides the reason.
                val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
                http = resp.code to json
            }
        } catch (e: IOException) {
            Log.i(TAG, "link failed: ${e.message}") // never log the token/cookies
            return failed("network", 0)
        }

        val (code, json) = http
        val data = json?.optJSONObject("data")
        val token = data?.optString("token")?.takeIf { it.isNotBlank() }
        // Linking succeeds only with a 2xx code, a "data" object and a non-blank token; a 200
        // without a token is still a failure.
        if (code !in 200..299 || data == null || token == null) {
            // A server-supplied "code" field wins over the HTTP-derived reason; a 3xx or 401
            // without one becomes "signed_out", anything else "http_<code>", e.g. "http_500".
            val reason = json?.let { TrackingConfig.str(it, "code") }
                ?: when (code) { in 300..399, 401 -> "signed_out"; else -> "http_$code" }
            return failed(reason, code)
        }

        val userId = data.optJSONObject("user")?.optLong("id")
        // The tracking config may be nested under "config.tracking" or be "config" itself; when
        // both are absent, null is saved.
        val config = data.optJSONObject("config")?.optJSONObject("tracking")
            ?: data.optJSONObject("config")
        // The token is stored before the revoked and update-required flags are cleared, so the
        // watchdog, health check and running service that follow all see the new session.
        Core.session.save(origin, token, deviceId, vc, config)
        Core.stats.revoked = false
        Core.stats.updateRequired = false
        Watchdog.schedule(app)
        HealthMonitor.check(app, "link")
        TrackingService.current?.onConfigChanged()
        StatusHub.emit()
        Log.i(TAG, "linked device $deviceId")

        // The heartbeat runs after saving so it uses the new token; its answer decides whether
        // tracking runs.
        val status = refreshDuty(app)
        return mapOf("linked" to true, "user_id" to userId, "status" to status)
    }

    /**
     * Send a heartbeat and start/stop tracking to match the server's should-run answer,
     * then return the tracking status plus `has_session`. Without a session only the
     * status is returned.
     */
    suspend fun refreshDuty(context: Context): Map<String, Any?> {
        val app = context.applicationContext
        Core.init(app)
        // Without a session no heartbeat is sent and tracking is left as it is.
        if (!Core.session.hasSession) return Tracking.status() + ("has_session" to Core.session.hasSession)
        val hb = Uploader.heartbeat(app)
        Tracking.applyServerState(app, hb?.shouldRun)
        return Tracking.status() + ("has_session" to Core.session.hasSession)
    }

    private fun failed(reason: String, status: Int): Map<String, Any?> =
        mapOf("linked" to false, "reason" to reason, "http_status" to status)
}
