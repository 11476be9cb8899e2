package com.belleren.roam.core

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

/**
 * The linked session (origin, token, device id), its tracking config and whether duty is on,
 * persisted in shared preferences.
 */
internal class SessionStore(context: Context) {
    /**
     * Uses the application context, so the store holds no activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("roam_session", Context.MODE_PRIVATE)

    /** Stores a newly linked session; a null [config] leaves the defaults in force. */
    fun save(origin: String, token: String, deviceId: String, appVersionCode: Long, config: JSONObject?) {
        // commit = true writes synchronously, so the link survives a process death straight after.
        prefs.edit(commit = true) {
            putString(K_ORIGIN, origin)
            putString(K_TOKEN, token)
            putString(K_DEVICE_ID, deviceId)
            putLong(K_APP_VERSION, appVersionCode)
            if (config == null) remove(K_CONFIG) else putString(K_CONFIG, config.toString())
            // The version is read from the config itself, and is null when there is no config or
            // its config_version is blank.
            putString(K_CONFIG_VERSION, config?.let { TrackingConfig.str(it, "config_version") })
        }
    }

    fun auth(): Auth? {
        val origin = prefs.getString(K_ORIGIN, null) ?: return null
        val token = prefs.getString(K_TOKEN, null) ?: return null
        // Only origin and token are required; a missing device id still yields an Auth.
        return Auth(origin, token, prefs.getString(K_DEVICE_ID, null) ?: "")
    }

    /**
     * Decided by the token alone.
     */
    val hasSession: Boolean get() = token != null

    val token: String? get() = prefs.getString(K_TOKEN, null)

    val appVersionCode: Long get() = prefs.getLong(K_APP_VERSION, 0L)

    val trackingConfig: TrackingConfig
        get() = TrackingConfig.from(prefs.getString(K_CONFIG, null)?.let { runCatching { JSONObject(it) }.getOrNull() })

    val configVersion: String? get() = prefs.getString(K_CONFIG_VERSION, null)

    fun saveConfig(data: JSONObject, version: String) {
        prefs.edit(commit = true) {
            putString(K_CONFIG, data.toString())
            putString(K_CONFIG_VERSION, version)
        }
    }

    val desiredRunning: Boolean get() = prefs.getBoolean(K_DESIRED, false)

    /** When duty last turned on: the shift's start for auto-stop, 0 while off. */
    val desiredSinceMs: Long get() = prefs.getLong(K_DESIRED_SINCE, 0L)

    /** A repeated `true` keeps the time duty turned on. */
    @Synchronized
    fun setDesired(desired: Boolean) {
        // Example: true at 09:00 and true again at 10:00 keep 09:00, while false resets to 0. This
        // is synchronized because it reads the stored state and then writes it.
        val since = if (!desired) 0L else if (desiredRunning) desiredSinceMs else System.currentTimeMillis()
        prefs.edit(commit = true) {
            putBoolean(K_DESIRED, desired)
            putLong(K_DESIRED_SINCE, since)
        }
    }

    fun clear() {
        // Removes everything, duty and config included.
        prefs.edit(commit = true) { clear() }
    }

    companion object {
        private const val K_ORIGIN = "origin"
        private const val K_TOKEN = "token"
        private const val K_DEVICE_ID = "device_id"
        private const val K_APP_VERSION = "app_version_code"
        private const val K_CONFIG = "config"
        private const val K_CONFIG_VERSION = "config_version"
        private const val K_DESIRED = "desired_running"
        private const val K_DESIRED_SINCE = "desired_since_ms"
    }
}
