package com.belleren.roam.core

import android.content.Context
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.tracking.Tracking
import com.belleren.roam.tracking.TrackingQueue
import com.belleren.roam.tracking.Watchdog

/**
 * Process-wide wiring for the native tracking core. [init] is idempotent, so every entry point can
 * call it to get the same services.
 */
internal object Core {
    lateinit var app: Context
        private set
    lateinit var session: SessionStore
        private set
    lateinit var stats: TrackingStats
        private set
    lateinit var queue: TrackingQueue
        private set
    lateinit var api: ApiClient
        private set

    /** The host app's version code, resolved once at [init]. */
    var appVersionCode: Long = 0L
        private set

    /** Whether the host app's own UI is currently on screen. */
    @Volatile
    var appVisible: Boolean = false

    @Synchronized
    fun init(context: Context) {
        if (::app.isInitialized) return
        app = context.applicationContext
        appVersionCode = DeviceInfo.appVersion(app).first
        session = SessionStore(app)
        stats = TrackingStats(app)
        queue = TrackingQueue(app)
        api =
            ApiClient(
                session,
                appVersionCode = {
                    // Prefer the host's real version, but fall back to the version stored in the
                    // session when native resolution yielded nothing.
                    if (appVersionCode > 0L) appVersionCode else session.appVersionCode
                },
                onUnauthorized = { token -> Tracking.onSessionRevoked(app, token) },
                onUpdateRequired = { Tracking.onUpdateRequired() },
            )
        // Arm the watchdog for an existing session. Guarded so a platform scheduling failure can
        // never abort init.
        if (session.hasSession) runCatching { Watchdog.schedule(app) }
    }
}
