package com.belleren.roam.core

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Authenticated HTTP client for the Field API. Every call resolves the single live [Auth] itself —
 * there's no stored base URL / token pair to drift out of sync. Transport failures throw
 * IOException; status handling lives here so a 426 or dead-session (401) never needs per-endpoint
 * plumbing.
 *
 * [appVersionCode] is a provider, not a snapshot: it is read again for every request.
 */
internal class ApiClient(
    private val session: SessionStore,
    private val appVersionCode: () -> Long,
    private val onUnauthorized: (token: String) -> Unit,
    private val onUpdateRequired: () -> Unit,
) {
    val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    fun get(path: String): ApiResult {
        val auth = session.auth() ?: throw NoSessionException()
        val request = Request.Builder().url(apiUrl(auth.baseUrl, path)).get()
        return execute(request, auth)
    }

    fun post(path: String, body: JSONObject): ApiResult {
        val auth = session.auth() ?: throw NoSessionException()
        val request =
            Request.Builder()
                .url(apiUrl(auth.baseUrl, path))
                .post(body.toString().toRequestBody(JSON))
        return execute(request, auth)
    }

    private fun execute(builder: Request.Builder, auth: Auth): ApiResult {
        val request =
            builder
                .header("Authorization", "Bearer ${auth.token}")
                .header("X-Device-Id", auth.deviceId)
                .header("X-Platform", "android")
                .header("X-App-Version", appVersionCode().toString())
                .header("Accept", "application/json")
                .build()
        // Throws IOException into callers. NEVER log auth, bodies, or locations.
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            val json = if (raw.isNullOrBlank()) null else runCatching { JSONObject(raw) }.getOrNull()
            val result = ApiResult(response.code, json)
            when (result.code) {
                401 -> onUnauthorized(auth.token)
                426 -> onUpdateRequired()
            }
            return result
        }
    }

    companion object {
        private const val API_PATH = "/api/field/v1"
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

        /** Accepts a bare host or an existing API base and returns the API base (trailing-slash-agnostic). */
        fun apiBase(baseUrl: String): String {
            val trimmed = baseUrl.trim().trimEnd('/')
            return if (trimmed.endsWith(API_PATH)) trimmed else "$trimmed$API_PATH"
        }

        fun apiUrl(baseUrl: String, path: String): String =
            "${apiBase(baseUrl)}/${path.trimStart('/')}"
    }
}
