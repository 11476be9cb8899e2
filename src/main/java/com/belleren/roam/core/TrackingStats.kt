/*
 * Keeps tracking state in a private shared-preferences file, so it survives restarts, and exposes
 * each value as a property that reads and writes its own key. The last fix is also held in a
 * volatile in-memory cache, which the getter fills on first read and which the setter and reset
 * keep in step. A per-day points counter stores its count together with its local date and reads
 * as zero once that date no longer matches. Most setters write asynchronously, while the revoked,
 * update-required and service-alive flags and reset commit synchronously.
 */
package com.belleren.roam.core

import android.content.Context
import androidx.core.content.edit

import com.belleren.roam.tracking.LastFix
import com.belleren.roam.util.Times

/**
 * Persisted tracking state backed by shared preferences. The points counter is scoped to the
 * local day (see [Times.localDate]) and starts over when that date changes.
 */
internal class TrackingStats(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("roam_tracking_state", Context.MODE_PRIVATE)

    /**
     * A stored value that parses to null is not cached, so each later read goes back to
     * preferences.
     */
    var lastFix: LastFix?
        get() = lastFixCache ?: LastFix.fromStoreJson(prefs.getString(K_LAST_FIX, null)).also { lastFixCache = it }
        set(value) {
            // The cache is set before the write, so readers see the new fix at once.
            lastFixCache = value
            prefs.edit { if (value == null) remove(K_LAST_FIX) else putString(K_LAST_FIX, value.toStoreJson()) }
        }

    var lastUploadAtMs: Long
        get() = prefs.getLong(K_LAST_UPLOAD, 0L)
        set(value) = prefs.edit { putLong(K_LAST_UPLOAD, value) }

    var lastHeartbeatAtMs: Long
        get() = prefs.getLong(K_LAST_HEARTBEAT, 0L)
        set(value) = prefs.edit { putLong(K_LAST_HEARTBEAT, value) }

    var lastError: String?
        get() = prefs.getString(K_LAST_ERROR, null)
        set(value) = prefs.edit { if (value == null) remove(K_LAST_ERROR) else putString(K_LAST_ERROR, value) }

    /**
     * commit = true blocks until the value is written, unlike the apply used by the plain setters.
     */
    var revoked: Boolean
        get() = prefs.getBoolean(K_REVOKED, false)
        set(value) = prefs.edit(commit = true) { putBoolean(K_REVOKED, value) }

    var updateRequired: Boolean
        get() = prefs.getBoolean(K_UPDATE_REQUIRED, false)
        set(value) = prefs.edit(commit = true) { putBoolean(K_UPDATE_REQUIRED, value) }

    var permissionBlocked: Boolean
        get() = prefs.getBoolean(K_PERMISSION_BLOCKED, false)
        set(value) = prefs.edit { putBoolean(K_PERMISSION_BLOCKED, value) }

    /** Whether the tracking service is marked as alive. */
    var serviceAlive: Boolean
        get() = prefs.getBoolean(K_SERVICE_ALIVE, false)
        set(value) = prefs.edit(commit = true) { putBoolean(K_SERVICE_ALIVE, value) }

    /** Epoch time the service was last recorded as alive. */
    var lastAliveAtMs: Long
        get() = prefs.getLong(K_LAST_ALIVE, 0L)
        set(value) = prefs.edit { putLong(K_LAST_ALIVE, value) }

    /** Latest stored activity name, `null` if none has been stored. */
    var currentActivity: String?
        get() = prefs.getString(K_ACTIVITY, null)
        set(value) = prefs.edit { putString(K_ACTIVITY, value) }

    /**
     * Example: if the stored date is yesterday with a count of 12, this returns 0 today while the
     * old count stays stored.
     */
    fun pointsToday(nowMs: Long): Int =
        if (prefs.getString(K_POINTS_DATE, null) == Times.localDate(nowMs)) prefs.getInt(K_POINTS_TODAY, 0) else 0

    /**
     * Synchronized so that two increments on this instance cannot both read the same count and
     * lose one.
     */
    @Synchronized
    fun incrementPointsToday(nowMs: Long): Int {
        val date = Times.localDate(nowMs)
        // With today's date stored and a count of 5 this gives 6, while any other or missing date
        // restarts the count at 1 and overwrites the date.
        val next = (if (prefs.getString(K_POINTS_DATE, null) == date) prefs.getInt(K_POINTS_TODAY, 0) else 0) + 1
        prefs.edit {
            putString(K_POINTS_DATE, date)
            putInt(K_POINTS_TODAY, next)
        }
        return next
    }

    fun reset() {
        lastFixCache = null
        // Keep `revoked`/`updateRequired` across the wipe.
        val wasRevoked = revoked
        val wasUpdateRequired = updateRequired
        // clear() in an editor runs before its puts, so the two kept flags survive the commit.
        prefs.edit(commit = true) {
            clear()
            putBoolean(K_REVOKED, wasRevoked)
            putBoolean(K_UPDATE_REQUIRED, wasUpdateRequired)
        }
    }

    @Volatile
    private var lastFixCache: LastFix? = null

    companion object {
        private const val K_LAST_FIX = "last_fix"
        private const val K_LAST_UPLOAD = "last_upload_at"
        private const val K_LAST_HEARTBEAT = "last_heartbeat_at"
        private const val K_LAST_ERROR = "last_error"
        private const val K_REVOKED = "revoked"
        private const val K_UPDATE_REQUIRED = "update_required"
        private const val K_PERMISSION_BLOCKED = "permission_blocked"
        private const val K_SERVICE_ALIVE = "service_alive"
        private const val K_LAST_ALIVE = "last_alive_at"
        private const val K_ACTIVITY = "current_activity"
        private const val K_POINTS_DATE = "points_date"
        private const val K_POINTS_TODAY = "points_today"
    }
}
