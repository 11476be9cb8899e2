/*
 * Decides when the foreground TrackingService should run and reports its status. start,
 * ensureRunning and applyServerState all pass through the private launch, which checks location
 * permission before starting the service. Every entry point works on the shared Core session,
 * stats and queue, and calls StatusHub.emit after changing state. stop and wipe shut down the live
 * service if one exists, or else ask Android to stop it. state and status turn the stored flags
 * and the current device checks into a single status label and a map.
 */
package com.belleren.roam.tracking

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.belleren.roam.channel.StatusHub
import com.belleren.roam.core.Core
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.util.Times

/**
 * Coordinates tracking sessions and persistent service state.
 */
internal object Tracking {

    /**
     * Reason strings travel to the service as EXTRA_REASON and into shutdown and health records;
     * in this object only REASON_SERVER and REASON_APP_RESUME are used.
     */
    const val REASON_USER = "user"
    const val REASON_BOOT = "boot"
    const val REASON_AUTO_STOP = "auto_stop"
    const val REASON_SERVER = "server"
    const val REASON_APP_RESUME = "app_resume"
    const val REASON_WATCHDOG = "watchdog"
    const val REASON_STICKY = "sticky"
    const val REASON_PACKAGE_REPLACED = "package_replaced"
    const val REASON_PERMISSION = "permission_missing"

    private const val TAG = "RoamTracking"

    // -------- start/stop --------

    /** Starts tracking and reconciles the persistent foreground service. */
    fun start(context: Context, reason: String): Boolean {
        // Core must be initialised before session or stats are read, because callers may reach
        // here before anything else has set it up.
        Core.init(context)
        with(Core) {
            if (!session.hasSession) {
                stats.lastError = "no_session"
                StatusHub.emit()
                return false
            }
            if (!session.trackingConfig.enabled) {
                stats.lastError = "tracking_disabled"
                StatusHub.emit()
                return false
            }
            // The desired flag is stored before the launch is tried, so a launch that fails still
            // leaves the intent to run, and ensureRunning can retry it later.
            session.setDesired(true)
            if (TrackingService.isAlive()) {
                StatusHub.emit()
                return true
            }
            // The application context is used so that the service intent does not depend on the
            // lifetime of the calling activity.
            return launch(context.applicationContext, reason)
        }
    }

    /**
     * Launches the service only when stored intent says it should be running.
     */
    fun ensureRunning(context: Context, reason: String): Boolean {
        Core.init(context)
        with(Core) {
            // A live service counts as success without checking the session or the config again.
            if (TrackingService.isAlive()) return true
            if (!session.hasSession || !session.desiredRunning || !session.trackingConfig.enabled) return false
            return launch(context.applicationContext, reason)
        }
    }

    private fun launch(app: Context, reason: String): Boolean {
        with(Core) {
            if (!DeviceInfo.hasLocation(app)) {
                // permissionBlocked stays true until a later launch succeeds, and state() uses it
                // to show permission_missing while the service is stopped.
                stats.permissionBlocked = true
                stats.lastError = "permission_missing"
                Notifications.permissionMissing(app)
                StatusHub.emit()
                return false
            }
            // Android 10+: without background location, only start while the app is visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !appVisible && !DeviceInfo.hasBackgroundLocation(app)) {
                stats.lastError = "background_location_missing"
                Notifications.tapToResume(app)
                StatusHub.emit()
                return false
            }
            val intent = Intent(app, TrackingService::class.java)
                .setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_REASON, reason)
            // startForegroundService can throw on newer Android versions, for example when it is
            // called from the background; this is reported as start_blocked instead of crashing.
            return try {
                ContextCompat.startForegroundService(app, intent)
                // On success, the flag and both notifications that a failed launch may have posted
                // are cleared.
                stats.permissionBlocked = false
                Notifications.cancel(app, Notifications.ID_TAP_TO_RESUME)
                Notifications.cancel(app, Notifications.ID_PERMISSION)
                true
            } catch (e: Exception) {
                Log.w(TAG, "Could not start tracking ($reason)", e)
                stats.lastError = "start_blocked"
                Notifications.tapToResume(app)
                StatusHub.emit()
                false
            }
        }
    }

    fun stop(context: Context, reason: String) {
        Core.init(context)
        val app = context.applicationContext
        // desiredRunning is cleared first, so that ensureRunning and onAppResumed do not relaunch
        // the service while it is stopping.
        Core.session.setDesired(false)
        val service = TrackingService.current
        if (service != null) {
            service.shutdown(reason)
        } else {
            // Without a live instance, the health event is recorded only if stats still say the
            // service was alive; stopService failures are swallowed by runCatching.
            if (Core.stats.serviceAlive) {
                HealthMonitor.record("service_stopped", mapOf("reason" to reason))
            }
            Core.stats.serviceAlive = false
            runCatching { app.stopService(Intent(app, TrackingService::class.java)) }
        }
        listOf(
            Notifications.ID_GPS_OFF,
            Notifications.ID_PERMISSION,
            Notifications.ID_TAP_TO_RESUME,
            Notifications.ID_MOCK_LOCATION,
        ).forEach { Notifications.cancel(app, it) }
        StatusHub.emit()

        // Queued locations still get flushed while a session exists.
        if (Core.session.hasSession) Watchdog.enqueueFlush(app)
    }

    // -------- session lifecycle --------

    /** Logout: wipes locally and stops immediately. */
    fun clearSession(context: Context) {
        Core.init(context)
        wipe(context.applicationContext, revoked = false)
    }

    /**
     * Handles a server-side session revocation. Wipes only if [tokenUsed]
     * is still the current token.
     */
    fun onSessionRevoked(context: Context, tokenUsed: String) {
        // Comparing the token keeps a late revocation for an older token from wiping a session
        // that has since been created.
        if (Core.session.token != tokenUsed) return
        Log.w(TAG, "Session revoked by server")
        val app = context.applicationContext
        wipe(app, revoked = true)
        Notifications.sessionRevoked(app)
    }

    private fun wipe(app: Context, revoked: Boolean) {
        // The service is shut down before the session and queue are cleared, so it stops before
        // the state it uses is emptied.
        TrackingService.current?.shutdown(if (revoked) "session_revoked" else "logout", false)
        runCatching { app.stopService(Intent(app, TrackingService::class.java)) }
        Watchdog.cancel(app)
        with(Core) {
            session.clear()
            queue.clear()
            stats.reset()
            // revoked is set after stats.reset(); this order keeps the flag, and state() ranks it
            // above every other label.
            stats.revoked = revoked
            stats.updateRequired = false
        }
        HealthMonitor.reset(app)
        Uploader.reset()
        Notifications.cancelAlerts(app)
        StatusHub.emit()
    }

    fun onUpdateRequired() {
        // Idempotent: the flag is set and StatusHub emits only on the first call.
        if (Core.stats.updateRequired) return
        Core.stats.updateRequired = true
        StatusHub.emit()
    }

    // -------- server-driven control --------

    /**
     * Applies the server's should-run flag: stops, starts, or marks tracking
     * as desired.
     */
    fun applyServerState(context: Context, shouldRun: Boolean?) {
        // A null flag means the server gave no instruction, and nothing happens without a session.
        if (shouldRun == null || !Core.session.hasSession) return
        // Cases: false while desired or alive calls stop; true while not alive calls start; true
        // while alive but not desired only stores the flag; true while alive and desired does
        // nothing.
        when {
            !shouldRun -> if (Core.session.desiredRunning || TrackingService.isAlive()) {
                stop(context, REASON_SERVER)
            }
            !TrackingService.isAlive() -> start(context, REASON_SERVER)
            !Core.session.desiredRunning -> Core.session.setDesired(true)
        }
    }

    /** Marks the app visible and restarts tracking if it should be running. */
    fun onAppResumed(context: Context) {
        Core.init(context)
        // Visibility is set before ensureRunning so that launch's Android 10+ background-location
        // check can pass while the app is in front.
        Core.appVisible = true
        if (!Core.session.hasSession) {
            StatusHub.emit()
            return
        }
        HealthMonitor.check(context, "resume")
        ensureRunning(context, REASON_APP_RESUME)
        StatusHub.emit()
    }

    // -------- status --------

    fun state(): String {
        val app = Core.app
        val s = Core.stats
        val alive = TrackingService.isAlive()
        // The first match wins. For example, an alive service with GPS off gives gps_off, and a
        // stopped but desired service with permissionBlocked gives permission_missing.
        return when {
            s.revoked -> "session_revoked"
            s.updateRequired -> "update_required"
            alive && !DeviceInfo.hasLocation(app) -> "permission_missing"
            alive && !DeviceInfo.gpsEnabled(app) -> "gps_off"
            alive -> "running"
            Core.session.desiredRunning && (s.permissionBlocked || !DeviceInfo.hasLocation(app)) -> "permission_missing"
            else -> "stopped"
        }
    }

    /**
     * A timestamp of zero means it never happened and maps to null, and a missing lastFix also
     * gives null; points_today is counted against the current time.
     */
    fun status(): Map<String, Any?> {
        val s = Core.stats
        val now = System.currentTimeMillis()
        return mapOf(
            "state" to state(),
            "last_fix_at" to s.lastFix?.capturedAtMs?.let { Times.iso(it) },
            "queue_size" to Core.queue.pointCount(),
            "last_upload_at" to s.lastUploadAtMs.takeIf { it > 0 }?.let { Times.iso(it) },
            "points_today" to s.pointsToday(now),
            "last_error" to s.lastError,
            "events_queued" to Core.queue.eventCount(),
            "gps_enabled" to DeviceInfo.gpsEnabled(Core.app),
            "activity" to s.currentActivity,
            "desired_running" to Core.session.desiredRunning,
            "service_running" to TrackingService.isAlive(),
            "last_heartbeat_at" to s.lastHeartbeatAtMs.takeIf { it > 0 }?.let { Times.iso(it) },
        )
    }
}
