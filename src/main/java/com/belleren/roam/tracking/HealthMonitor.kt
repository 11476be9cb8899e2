package com.belleren.roam.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.belleren.roam.channel.StatusHub
import com.belleren.roam.core.Core
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.util.Times
import org.json.JSONObject
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * HealthMonitor watches the device environment: network loss/restore (ConnectivityManager),
 * location provider toggles, runtime permission grant/revocation, power saver, battery
 * optimisation, automatic time, airplane mode, the system clock changing, mock-location
 * spoofing, low/critical battery and a normal shutdown.
 *
 * A network restoration is only recognised once we have actually observed the network go away
 * (`networkDown`), so the default callback firing at registration doesn't fabricate a phantom
 * "network_restored" event.
 *
 * Every event becomes a row in the local event queue via Core. Every handler tracks its own
 * previous state and acts only on a change, so a poll and a broadcast firing for the same cause
 * never double-alert.
 */
object HealthMonitor {
    private const val TAG = "RoamHealth"
    private const val PREFS = "roam_health"
    private const val MOCK_EVENT_GAP_MS = 10 * 60_000L
    private const val CLOCK_JUMP_MS = 60_000L
    private const val NETWORK_LOST_DEBOUNCE_MS = 20_000L

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Queue one health event, only while a session exists. */
    fun record(type: String, meta: Map<String, Any?> = emptyMap(), occurredAtMs: Long = System.currentTimeMillis()) {
        try {
            // Events are discarded, not deferred, when no session exists.
            if (!Core.session.hasSession) return
            val metaJson = JSONObject().apply {
                meta.forEach { (key, value) ->
                    if (value != null) put(key, if (value is Map<*, *>) JSONObject(value) else value)
                }
            }
            Core.queue.addEvent(
                TrackEvent(
                    clientId = UUID.randomUUID().toString(),
                    type = type,
                    occurredAtMs = occurredAtMs,
                    occurredAt = Times.iso(occurredAtMs),
                    meta = metaJson.toString(),
                ),
            )
            Log.i(TAG, "event $type $metaJson")
        } catch (error: Exception) {
            Log.w(TAG, "Could not queue $type", error)
        }
    }

    // -- service-state predicate ----------------------------------------------------------------

    /** Tracking duty is on (an active session that should be running). */
    private fun dutyOn(): Boolean = Core.session.hasSession && Core.session.desiredRunning

    // -- the reconciliation sweep ---------------------------------------------------------------

    /**
     * Reconcile the device state (GPS, runtime permissions, power saver, battery-opt, auto-time,
     * airplane mode) against the last baseline and raise an alert only where something actually
     * turned. Every handler tracks one baseline either here or beside it, so a poll and a
     * broadcast that both see the same change never double-alert.
     */
    @Synchronized
    fun check(context: Context, source: String) {
        val app = context.applicationContext
        Core.init(app)
        if (!Core.session.hasSession) return
        val prefs = prefs(app)
        // Absent "gps" key means no baseline yet: the first sweep only stores state and records
        // nothing.
        val first = !prefs.contains("gps")
        val duty = dutyOn()
        var changed = false

        val gps = DeviceInfo.gpsEnabled(app)
        // Defaults never apply here because "first" is false only when the keys were written
        // together below.
        if (!first && prefs.getBoolean("gps", true) != gps) {
            record(if (gps) "gps_on" else "gps_off", mapOf("source" to source)); changed = true
            TrackingService.current?.onGpsChanged(gps)
        }
        if (!gps && duty) Notifications.gpsOff(app) else if (gps) Notifications.cancel(app, Notifications.ID_GPS_OFF)

        val perms = DeviceInfo.heartbeatPermissions(app)
        for (name in TRACKED_PERMISSIONS) {
            val granted = perms[name] ?: continue
            // A permission is compared only once it has a stored baseline; names missing from the
            // reading are skipped entirely.
            if (prefs.contains("perm_$name") && prefs.getBoolean("perm_$name", granted) != granted) {
                record(if (granted) "permission_granted" else "permission_revoked", mapOf("permission" to name, "source" to source))
                changed = true
                if (!granted && duty && name in CRITICAL_PERMISSIONS) {
                    Notifications.permissionMissing(app, if (name == "location") "Location" else "Background location")
                }
            }
        }
        if (perms["location"] == true && perms["background_location"] == true) {
            Notifications.cancel(app, Notifications.ID_PERMISSION)
        }

        val power = DeviceInfo.powerSaver(app)
        if (!first && prefs.getBoolean("power_saver", false) != power) {
            record(if (power) "power_saver_on" else "power_saver_off", mapOf("source" to source))
        }

        val unrestricted = DeviceInfo.batteryUnrestricted(app)
        // Only the transition from unrestricted to restricted is recorded; the reverse raises no
        // event.
        if (!first && prefs.getBoolean("battery_unrestricted", unrestricted) && !unrestricted) {
            record("battery_optimisation_on", mapOf("source" to source))
            if (duty) Notifications.batteryOptimisation(app)
        }
        if (unrestricted) Notifications.cancel(app, Notifications.ID_BATTERY_OPTIMISATION)

        val autoTime = DeviceInfo.autoTime(app)
        // Likewise only auto time turning off is recorded.
        if (!first && prefs.getBoolean("auto_time", true) && !autoTime) {
            record("auto_time_off", mapOf("source" to source))
            if (duty) Notifications.autoTimeOff(app)
        }
        if (autoTime) Notifications.cancel(app, Notifications.ID_AUTO_TIME)

        val airplane = DeviceInfo.airplaneMode(app)
        if (!first && prefs.getBoolean("airplane", false) != airplane) {
            record(if (airplane) "airplane_mode_on" else "airplane_mode_off", mapOf("source" to source))
        }

        // All baselines are rewritten on every sweep, including after a change, so the next sweep
        // compares against this reading.
        val edit = prefs.edit()
            .putBoolean("gps", gps)
            .putBoolean("power_saver", power)
            .putBoolean("battery_unrestricted", unrestricted)
            .putBoolean("auto_time", autoTime)
            .putBoolean("airplane", airplane)
        // Every reported permission is stored, not only the tracked ones.
        perms.forEach { (name, granted) -> edit.putBoolean("perm_$name", granted) }
        edit.apply()

        checkClock(app, "check")
        DeviceInfo.battery(app).let { (pct, charging) -> onBattery(app, pct, charging) }
        // Status listeners are notified only for GPS and permission changes.
        if (changed) StatusHub.emit()
    }

    // -- battery: low / critical ----------------------------------------------------------------

    /** Raise a low or critical battery event once per discharging episode. Fires on a threshold
     *  crossing, so it is driven from the poll and the battery broadcasts alike. */
    @Synchronized
    fun onBattery(context: Context, pct: Int?, charging: Boolean) {
        // A null percentage means the level is unknown; stored flags are left untouched.
        pct ?: return
        if (!Core.session.hasSession) return
        val prefs = prefs(context)
        var low = prefs.getBoolean("battery_low_sent", false)
        var critical = prefs.getBoolean("battery_critical_sent", false)
        // re-arm once there is comfortable headroom above the warning line
        if (charging || pct >= 17) low = false
        // Same for critical: fires below 5, re-arms at 7 or more, and its notification is cleared
        // at that point.
        if (charging || pct >= 7) {
            critical = false
            Notifications.cancel(context, Notifications.ID_BATTERY_CRITICAL)
        }
        if (!charging) {
            // Critical is checked first and also marks low as sent, so a drop straight from 20% to
            // 4% yields only "battery_critical" and no later "battery_low" in that episode.
            if (pct < 5 && !critical) {
                record("battery_critical", mapOf("battery_pct" to pct))
                if (dutyOn()) Notifications.batteryCritical(context, pct)
                low = true; critical = true
            } else if (pct < 15 && !low) {
                record("battery_low", mapOf("battery_pct" to pct)); low = true
            }
        }
        // The flags are persisted so a process restart within one discharging episode does not
        // repeat the alert.
        prefs.edit().putBoolean("battery_low_sent", low).putBoolean("battery_critical_sent", critical).apply()
    }

    // -- mock location --------------------------------------------------------------------------

    /** A mocked fix means another app is injecting location (GPS spoofing). Rate-limited by
     *  MOCK_EVENT_GAP_MS so a spoofer feeding every second does not flood the queue. */
    fun onMockFix(context: Context, location: Location) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        // The last event time is stored in preferences, so the 10-minute gap also holds across
        // process restarts. Example: fixes at 0, 5 and 11 minutes yield events at 0 and 11 only.
        if (now - prefs.getLong("mock_event_at", 0L) < MOCK_EVENT_GAP_MS) return
        // Stamped before recording, so a failing record still counts toward the gap.
        prefs.edit().putLong("mock_event_at", now).apply()
        record("mock_location", mapOf("lat" to Payloads.round(location.latitude, 7), "lng" to Payloads.round(location.longitude, 7), "provider" to location.provider))
        if (dutyOn()) Notifications.mockLocation(context)
    }

    // -- manual time / time change / clock manipulation -------------------------------------------

    /** Notice a manual clock change by comparing elapsed-realtime against the wall clock: in
     *  normal operation their difference (the wall-clock offset) is constant between reboots,
     *  because monotonic time ticks in lockstep with the clock. A change of at least
     *  CLOCK_JUMP_MS therefore means the wall clock was set. The reading is only valid within
     *  one boot session, so the boot count is stored alongside and a reboot is never mistaken
     *  for a clock change. */
    @Synchronized
    fun checkClock(context: Context, source: String) {
        val prefs = prefs(context)
        // Wall clock minus monotonic time. Example: if the clock is set 5 minutes forward, offset
        // grows by 300000, jump is 300000 and delta_s is 300.
        val offset = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // -1 when the boot count cannot be read; the stored default below is -2 so a missing
        // stored value never matches it.
        val boot = runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)
        // Compared only within the same boot; otherwise the baseline is simply replaced without an
        // event.
        if (prefs.contains("clock_base") && prefs.getInt("clock_boot", -2) == boot) {
            val base = prefs.getLong("clock_base", offset)
            val jump = offset - base
            // Drifts under a minute return early and keep the old baseline, so small drifts do not
            // reset it.
            if (abs(jump) < CLOCK_JUMP_MS) return
            record("time_changed", mapOf("delta_s" to jump / 1000, "auto_time" to DeviceInfo.autoTime(context), "source" to source))
        }
        // After a reported jump the new offset becomes the baseline, so one change is reported
        // once.
        prefs.edit().putLong("clock_base", offset).putInt("clock_boot", boot).apply()
    }

    // -- normal shutdown ------------------------------------------------------------------------

    /** Queue the normal-shutdown event and mark the service as no longer alive. */
    fun onShutdown(context: Context) {
        Core.init(context)
        if (!Core.session.hasSession) return
        record("shutdown")
        // Set only when a session exists; otherwise shutdown changes nothing.
        Core.stats.serviceAlive = false
    }

    /** Forget all stored monitor state. */
    fun reset(context: Context) {
        // commit writes synchronously, so the cleared state is on disk before this returns.
        prefs(context).edit().clear().commit()
    }

    // -- registration ---------------------------------------------------------------------------

    fun register(context: Context) {
        val app = context.applicationContext

        // Null checks make register idempotent; the field is set only after registration succeeds
        // so a failure is retried next call.
        if (receiver == null) {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val action = intent.action ?: return
                    // Work moves to the single worker thread so receivers return quickly and
                    // events are queued in arrival order.
                    worker.execute { onBroadcast(app, action, intent) } // work off main
                }
            }
            val filter = IntentFilter().apply {
                // location provider and mode changes, power saver, airplane mode
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                addAction(LocationManager.MODE_CHANGED_ACTION)
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
                // time / timezone changes (manual time setting, DST, travel)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                // normal power-off
                addAction(Intent.ACTION_SHUTDOWN)
                // battery level and charging state
                addAction(Intent.ACTION_BATTERY_LOW)
                addAction(Intent.ACTION_BATTERY_OKAY)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            try {
                // Not exported: only system and in-app senders reach it.
                ContextCompat.registerReceiver(app, rx, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                receiver = rx
            } catch (error: Exception) {
                Log.w(TAG, "receiver not registered", error)
            }
        }

        if (networkCallback == null) {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The initial state is taken directly, so starting offline records a loss immediately
            // without debounce.
            networkDown = !DeviceInfo.online(app)
            if (networkDown) {
                networkDownSinceMs = System.currentTimeMillis()
                record("network_lost", mapOf("airplane_mode" to DeviceInfo.airplaneMode(app), "source" to "service_start"))
            }
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onNetworkAvailable(app)
                override fun onLost(network: Network) = onNetworkLost(app)
            }
            try {
                cm.registerDefaultNetworkCallback(cb)
                networkCallback = cb
            } catch (error: Exception) {
                Log.w(TAG, "network callback not registered", error)
            }
        }
    }

    fun unregister(context: Context) {
        val app = context.applicationContext
        receiver?.let { rx -> runCatching { app.unregisterReceiver(rx) } }
        receiver = null
        networkCallback?.let { cb ->
            runCatching { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        // Removing the pending runnable stops a late loss event after unregistering.
        pendingLost?.let { main.removeCallbacks(it) }
        pendingLost = null
    }

    // -- broadcasts -----------------------------------------------------------------------------

    private fun onBroadcast(app: Context, action: String, intent: Intent) {
        try {
            when (action) {
                Intent.ACTION_TIME_CHANGED -> checkClock(app, "time_set")
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    val zone = intent.getStringExtra("time-zone") ?: TimeZone.getDefault().id
                    record("time_changed", mapOf("timezone" to zone, "source" to "timezone"))
                }
                // Shutdown skips the sweep below.
                Intent.ACTION_SHUTDOWN -> { onShutdown(app); return }
            }
            // Every other broadcast, including time changes, ends in a full sweep.
            check(app, "broadcast")
        } catch (error: Exception) {
            Log.w(TAG, "broadcast $action failed", error)
        }
    }

    private fun onNetworkLost(app: Context) {
        main.post {
            // pendingLost is read and written only on the main looper, so these checks need no
            // lock.
            if (networkDown || pendingLost != null) return@post
            // Captured now so the event is dated to the first loss, not to the end of the
            // debounce.
            val lostAt = System.currentTimeMillis()
            pendingLost = Runnable {
                pendingLost = null
                // handoffs usually restore within seconds: only count a real outage
                if (!DeviceInfo.online(app) && !networkDown) {
                    networkDown = true
                    networkDownSinceMs = lostAt
                    worker.execute {
                        record("network_lost", mapOf("airplane_mode" to DeviceInfo.airplaneMode(app)), occurredAtMs = lostAt)
                    }
                }
            }
            // Cancelled by onNetworkAvailable or unregister before it fires.
            main.postDelayed(pendingLost!!, NETWORK_LOST_DEBOUNCE_MS)
        }
    }

    private fun onNetworkAvailable(app: Context) {
        main.post {
            // Availability cancels any pending loss, so a short drop produces neither lost nor
            // restored.
            pendingLost?.let { main.removeCallbacks(it) }
            pendingLost = null
            // The callback reports the current network right after registration; without an
            // observed outage this is ignored.
            if (!networkDown) return@post // no observed outage: nothing to report
            networkDown = false
            // Null when the start time is unknown; record then omits offline_s.
            val offlineS = if (networkDownSinceMs > 0) (System.currentTimeMillis() - networkDownSinceMs) / 1000 else null
            worker.execute {
                record("network_restored", mapOf("offline_s" to offlineS))
                Uploader.onNetworkRestored()
                TrackingService.current?.onNetworkRestored()
            }
        }
    }

    private val TRACKED_PERMISSIONS = listOf("location", "background_location", "notifications", "activity")
    private val CRITICAL_PERMISSIONS = setOf("location", "background_location")

    private val main = Handler(Looper.getMainLooper())
    private var receiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var pendingLost: Runnable? = null

    // Broadcast handling and event queueing run on a single daemon worker, off the main thread.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "roam-health").apply { isDaemon = true }
    }

    @Volatile
    private var networkDown = false

    @Volatile
    private var networkDownSinceMs = 0L
}
