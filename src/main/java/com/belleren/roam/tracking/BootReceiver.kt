/*
 * Filters six system actions and runs the work on a background thread kept alive by goAsync. A
 * shutdown or QUICKBOOT_POWEROFF goes to HealthMonitor. A package update or boot goes on only when
 * a session exists. In those cases the service is marked dead as needed and the watchdog is
 * scheduled before Tracking.ensureRunning; a watchdog flush is then queued.
 */
package com.belleren.roam.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.belleren.roam.core.Core
import com.belleren.roam.device.DeviceInfo
import kotlin.concurrent.thread

/**
 * Re-arms tracking after reboot or package update when a session exists,
 * and records shutdowns.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action is ignored, as is any action not in ACTIONS.
        val action = intent.action ?: return
        if (action !in ACTIONS) return

        // The work runs on a background thread; goAsync keeps the broadcast
        // alive until finish().
        val result = goAsync()
        // The thread outlives onReceive, so it keeps the application context rather than the
        // receiver's.
        val app = context.applicationContext
        thread(name = "roam-boot") {
            try {
                handle(app, action)
            } catch (e: Exception) {
                Log.w("RoamBoot", "$action failed", e)
            } finally {
                // finish runs in finally, so the broadcast is released even when handle throws.
                result.finish()
            }
        }
    }

    private fun handle(app: Context, action: String) {
        // The receiver may start in a fresh process, so Core is initialised before any session or
        // stats access.
        Core.init(app)
        when (action) {
            Intent.ACTION_SHUTDOWN, QUICKBOOT_POWEROFF -> HealthMonitor.onShutdown(app)

            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // updateRequired is cleared on every update, even when there is no session and the
                // rest is skipped.
                Core.stats.updateRequired = false
                if (!Core.session.hasSession) return
                val (code, name) = DeviceInfo.appVersion(app)
                HealthMonitor.record("app_updated", mapOf(
                    "version_code" to code,
                    "version_name" to name,
                ))
                // Mark the service dead before restarting it.
                Core.stats.serviceAlive = false
                Watchdog.schedule(app)
                Tracking.ensureRunning(app, Tracking.REASON_PACKAGE_REPLACED)
                Watchdog.enqueueFlush(app)
            }

            else -> {
                if (!Core.session.hasSession) return
                HealthMonitor.checkClock(app, "boot")
                HealthMonitor.record("boot")
                // A paused duty starts the new boot with the service marked dead.
                if (!Core.session.desiredRunning) Core.stats.serviceAlive = false
                Watchdog.schedule(app)
                Tracking.ensureRunning(app, Tracking.REASON_BOOT)
                Watchdog.enqueueFlush(app)
            }
        }
    }

    companion object {
        private const val QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF"

        private val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_SHUTDOWN,
            QUICKBOOT_POWEROFF,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
