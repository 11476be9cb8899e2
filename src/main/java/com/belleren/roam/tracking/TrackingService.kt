package com.belleren.roam.tracking

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.belleren.roam.channel.StatusHub
import com.belleren.roam.core.Core
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.util.Times
import com.belleren.roam.util.WakeLocks
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service ghi vị trí: ghi điểm vào hàng đợi, upload, heartbeat.
 * Khởi động lại an toàn từ null Intent (sticky).
 */
class TrackingService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private lateinit var fused: FusedLocationProviderClient

    private val begun = AtomicBoolean(false)
    private val stopping = AtomicBoolean(false)
    private val ticking = AtomicBoolean(false)
    // Fix batches are recorded one at a time, as onFix reads and sets lastFixTimeMs and insertsSinceTrim.
    private val fixes = Mutex()

    @Volatile private var foreground: Boolean = false
    @Volatile private var profile: Profile = Profile.MOVING
    private var requestedProfile: Profile? = null

    private var loopJob: Job? = null
    private var stillJob: Job? = null

    private var lastFixTimeMs: Long = 0
    private var lastHeartbeatAttemptMs: Long = 0
    private var lastUploadAttemptMs: Long = 0
    private var insertsSinceTrim: Int = 0
    private var lastNotificationMs: Long = 0

    // ---- lifecycle --------------------------------------------------------

    override fun onCreate() {
        super.onCreate()
        Core.init(this)
        current = this
        Notifications.ensureChannels(this)
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nút dừng trong notification: dừng service.
        if (intent?.action == ACTION_STOP) {
            val reason = intent.getStringExtra(EXTRA_REASON) ?: Tracking.REASON_USER
            // Through Tracking.stop, so duty is turned off and the watchdog doesn't restart it.
            Tracking.stop(this, reason)
            return START_NOT_STICKY
        }

        // Buộc vào MỌI start: hệ điều hành bắt bạn làm trong vài giây sau
        // startForegroundService, không thì ném ForegroundServiceDidNotStartInTimeException.
        if (!promote()) {
            // Không lên được foreground là trạng thái USER PHẢI THẤY, không phải
            // service chết âm thầm. Ghi nhận lý do + đổi notification tức thì.
            val s = Core.stats
            s.permissionBlocked = !DeviceInfo.hasLocation(this)
            s.lastError = if (s.permissionBlocked) "permission_missing" else "start_blocked"
            if (s.permissionBlocked) Notifications.permissionMissing(this)
            else Notifications.tapToResume(this)
            StatusHub.emit()
            stopSelf()
            return START_NOT_STICKY
        }

        val session = Core.session
        // The stopping check keeps a start that arrives after shutdown() from reviving tracking
        // while the posted teardown is still pending.
        if (!session.hasSession || !session.desiredRunning || stopping.get()) {
            // Không có phiên hợp lệ ⇒ không ghi điểm, không đồng hồ nền.
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }

        // Only the first start after creation calls begin(); later starts still re-promote to
        // foreground above but do not register callbacks or launch a second loop.
        if (begun.compareAndSet(false, true)) {
            val reason = intent?.getStringExtra(EXTRA_REASON) ?: Tracking.REASON_STICKY
            begin(reason)
        }
        // START_STICKY: hệ điều hành kill tiến trình thì nó tự tạo lại service và gọi lại
        // onStartCommand với intent==null (lý do "sticky").
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Bị dọn khỏi "Tác vụ gần đây" ⇒ nhờ Watchdog kiểm tra lại sớm.
        if (!stopping.get()) Watchdog.checkSoon(this)
    }

    override fun onDestroy() {
        // If shutdown() already ran, its posted teardown does the cleanup, so this path is only
        // for destruction that did not go through shutdown().
        if (!stopping.get()) {
            // Bị hủy mà không qua shutdown(): chỉ cần dọn sạch.
            Log.w(TAG, "destroyed without shutdown")
            teardown()
        }
        scope.cancel()
        // This is cleared only when it still points to this instance, so a newer service that has
        // already set current keeps it.
        if (current === this) current = null
        foreground = false
        StatusHub.emit()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- promote ----------------------------------------------------------

    private fun promote(): Boolean {
        return try {
            val notif = Notifications.tracking(
                context = this,
                title = TITLE,
                text = TEXT_ACTIVE,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    Notifications.ID_TRACKING,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                startForeground(Notifications.ID_TRACKING, notif)
            }
            foreground = true
            true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground refused", e)
            false
        }
    }

    // ---- start / stop -----------------------------------------------------

    private fun begin(reason: String) {
        val s = Core.stats
        val now = System.currentTimeMillis()

        // Only "user" and "server" starts can count as a true start; "sticky" and any other reason
        // are always logged as service_restarted.
        val requested = reason == Tracking.REASON_USER || reason == Tracking.REASON_SERVER
        val trulyStarted = requested && !s.serviceAlive
        // Lần trước vẫn được đánh dấu đang sống ⇒ service đã bị kill mà không qua shutdown.
        if (s.serviceAlive) {
            // A missing lastAliveAtMs becomes 0; the event time then falls back to now, and it
            // also falls back when the stored time is later than now.
            val diedAt = s.lastAliveAtMs
            HealthMonitor.record(
                "service_killed",
                mapOf(
                    "detected_by" to reason,
                    "last_alive_at" to if (diedAt > 0) Times.iso(diedAt) else null,
                ),
                diedAt.takeIf { it in 1..now } ?: now,
            )
        }
        HealthMonitor.record(
            if (trulyStarted) "service_started" else "service_restarted",
            mapOf(
                "reason" to reason,
                "gps_enabled" to DeviceInfo.gpsEnabled(this),
                "battery_unrestricted" to DeviceInfo.batteryUnrestricted(this),
                "power_saver" to DeviceInfo.powerSaver(this),
                "permissions" to DeviceInfo.heartbeatPermissions(this),
            ),
        )

        // These are set after the kill check above, which must read the serviceAlive value left by
        // the previous run.
        s.serviceAlive = true
        s.lastAliveAtMs = now
        s.permissionBlocked = false
        s.lastError = null
        Notifications.cancel(this, Notifications.ID_TAP_TO_RESUME)

        // Location + BroadcastReceiver được đăng ký trên luồng chính.
        main.post {
            HealthMonitor.register(this)
            ActivityTransitions.register(this)
            requestLocation(Profile.MOVING)
        }

        loopJob = scope.launch {
            // Kiểm tra sức khoẻ ngay khi vừa chạy.
            HealthMonitor.check(this@TrackingService, "service_start")
            // Dọn hàng đợi còn sót từ phiên trước.
            Core.queue.trim(System.currentTimeMillis(),
                lowAccuracyM = Core.session.trackingConfig.maxAccuracyM)
            // Nhả mốc để nhịp đầu tiên gửi heartbeat và upload NGAY.
            lastHeartbeatAttemptMs = 0; lastUploadAttemptMs = 0
            // The loop ends when the scope is cancelled or shutdown() sets stopping; each pass
            // waits TICK_MS even if tick() returned early.
            while (isActive && !stopping.get()) {
                tick()
                delay(TICK_MS)
            }
        }

        refreshNotification(force = true)
        StatusHub.emit()
        Log.i(TAG, "tracking started ($reason)")
    }

    private fun requestLocation(target: Profile) {
        if (stopping.get()) return
        if (!DeviceInfo.hasLocation(this)) {
            onPermissionMissing(); return
        }
        val cfg = Core.session.trackingConfig
        val request = when (target) {
            Profile.MOVING -> {
                val interval = cfg.movingIntervalS * 1000L
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
                    .setMinUpdateIntervalMillis(interval)
                    .setMinUpdateDistanceMeters(cfg.movingDistanceM.toFloat())
                    .setWaitForAccurateLocation(false)
                    .build()
            }
            Profile.STILL -> {
                val interval = cfg.stillIntervalS * 1000L
                LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, interval)
                    .setMinUpdateIntervalMillis(interval / 2)
                    .setMinUpdateDistanceMeters(0f)
                    .build()
            }
        }
        try {
            // Gỡ request cũ trước khi đăng ký request mới.
            fused.removeLocationUpdates(locationCallback)
            fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            // profile and requestedProfile change only after the request succeeds; if it throws,
            // both keep the old profile, and a later switchProfile to the same target will try
            // again.
            profile = target
            requestedProfile = target
            Log.i(TAG, "location profile $target")
        } catch (e: SecurityException) {
            onPermissionMissing()
        } catch (e: Exception) {
            Log.w(TAG, "requestLocationUpdates failed", e)
        }
    }

    private fun onPermissionMissing() {
        val s = Core.stats
        s.lastError = "permission_missing"
        // USER PHẢI THẤY tại sao ngừng thay vì một dòng nhỏ trong màn hình.
        Notifications.permissionMissing(this)
        scope.launch { HealthMonitor.check(this@TrackingService, "permission") }
        refreshNotification(force = true)
        StatusHub.emit()
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Giữ WakeLock trong suốt lúc ghi cả lô điểm.
            val batch = result.locations.toList()
            scope.launch {
                WakeLocks.hold(this@TrackingService, "fix", timeoutMs = 10_000) {
                    fixes.withLock { for (location in batch) onFix(location) }
                }
            }
        }

        override fun onLocationAvailability(
            availability: LocationAvailability,
        ) {
            // Mất nguồn vị trí ⇒ kiểm tra sức khoẻ.
            if (!availability.isLocationAvailable) {
                scope.launch { HealthMonitor.check(this@TrackingService, "availability") }
            }
        }
    }

    private suspend fun onFix(location: Location) {
        if (stopping.get()) return
        val now = System.currentTimeMillis()
        // Thời gian theo thiết bị; bỏ mốc <= 0 hoặc lệch quá một ngày so với hiện tại.
        val clientTsMs = location.time.takeIf {
            // Accepts location.time only when it is positive and within one day of the device
            // clock, else uses now. Example: a fix stamped 30 hours ago is recorded with the
            // current time instead.
            it > 0 && kotlin.math.abs(it - now) < TimeUnit.DAYS.toMillis(1)
        } ?: now
        // Drops a fix whose accepted timestamp equals the previous one, so a location delivered
        // twice is queued once. Two fixes that both fall back to the same millisecond of now also
        // collide here.
        if (clientTsMs == lastFixTimeMs) return
        lastFixTimeMs = clientTsMs

        val mock = isMock(location)
        if (mock) HealthMonitor.onMockFix(this, location)

        val (pct, charging) = DeviceInfo.battery(this)
        val point = TrackPoint(
            clientId = UUID.randomUUID().toString(),
            recordedAtMs = clientTsMs,
            recordedAt = Times.iso(clientTsMs),
            lat = location.latitude,
            lng = location.longitude,
            accuracyM = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            speedMps = if (location.hasSpeed()) location.speed.toDouble() else null,
            bearing = if (location.hasBearing()) location.bearing.toDouble() else null,
            altitude = if (location.hasAltitude()) location.altitude else null,
            activity = Core.stats.currentActivity ?: "unknown",
            batteryPct = pct,
            isCharging = charging,
            isMock = mock,
            provider = providerOf(location),
        )

        try {
            Core.queue.addPoint(point)
        } catch (e: Exception) {
            // Không ghi được vào hàng đợi: bỏ điểm này.
            Log.w(TAG, "could not queue point", e)
            // When the point cannot be queued, the stats, trim counter and tick below are skipped
            // for it, but lastFixTimeMs has already been advanced.
            return
        }

        val s = Core.stats
        s.lastFix = LastFix(
            point.lat, point.lng, point.accuracyM, clientTsMs,
            mock, point.provider,
        )
        s.incrementPointsToday(now)
        s.lastAliveAtMs = now

        // Dọn hàng đợi sau mỗi TRIM_EVERY lần ghi.
        if (++insertsSinceTrim >= TRIM_EVERY) {
            insertsSinceTrim = 0
            Core.queue.trim(now,
                lowAccuracyM = Core.session.trackingConfig.maxAccuracyM)
        }

        HealthMonitor.onBattery(this, pct, charging)

        // Nếu đang ở STILL mà thấy chuyển động rõ rệt thì
        // phải trở lại MOVING ngay, activity API có thể trễ.
        if (profile == Profile.STILL && location.hasSpeed() && location.speed > MOVING_SPEED_MPS) {
            switchProfile(Profile.MOVING)
        }

        refreshNotification(force = false)
        StatusHub.emit()

        // Hàng đợi đã đủ một lô ⇒ upload ngay.
        tick(flushImmediately = Core.queue.pointCount()
            >= Core.session.trackingConfig.uploadBatch)
    }

    // ---- heartbeat / upload ----------------------------------------------

    /** Một nhịp: auto-stop, heartbeat, upload. Lỗi chỉ được ghi log. */
    private suspend fun tick(flushImmediately: Boolean = false) {
        if (stopping.get()) return
        // Không cho hai nhịp chạy chồng nhau.
        if (!ticking.compareAndSet(false, true)) return
        try {
            tickOnce(flushImmediately)
        } catch (e: Exception) {
            Log.w(TAG, "tick failed", e)
        } finally {
            ticking.set(false)
        }
    }

    /** Phần việc của một nhịp, được [tick] gọi. */
    private suspend fun tickOnce(flushImmediately: Boolean) {
        val now = System.currentTimeMillis()
        val cfg = Core.session.trackingConfig
        Core.stats.lastAliveAtMs = now

        // Đến giờ tự dừng ⇒ dừng tracking.
        if (AutoStop.shouldStop(cfg.autoStopAt, Times.zoneOrDefault(cfg.timezone),
                Core.session.desiredSinceMs, now)) {
            Log.i(TAG, "auto stop at ${cfg.autoStopAt}")
            Tracking.stop(this, Tracking.REASON_AUTO_STOP)
            return
        }

        // ── Nhịp đập ──────────────────────────────────────────────────────
        if (now - lastHeartbeatAttemptMs >= cfg.heartbeatIntervalS * 1000L) {
            // The mark is set before the heartbeat call, so a failed or slow heartbeat is not
            // retried until the next interval.
            lastHeartbeatAttemptMs = now
            HealthMonitor.check(this, "heartbeat")
            val reply = Uploader.heartbeat(this)
            // applyServerState có thể dừng service.
            Tracking.applyServerState(this, reply?.shouldRun)
            // Tracking.applyServerState may call shutdown(); this check stops the tick from
            // uploading after that.
            if (stopping.get()) return
        }

        // ── Nộp ───────────────────────────────────────────────────────────
        if (!flushImmediately && now - lastUploadAttemptMs < cfg.uploadIntervalS * 1000L) {
            return
        }
        // As with the heartbeat, the mark moves before flush(), so a failing upload waits a full
        // upload interval before it runs again.
        lastUploadAttemptMs = now
        Uploader.flush()
    }

    // ---- activity transitions (wired by ActivityTransitions) --------------

    /**
     * Nhận activity mới. "still" chỉ chuyển sang STILL sau [STILL_AFTER_MS];
     * mọi activity khác chuyển về MOVING ngay.
     */
    fun onActivityEntered(activity: String) {
        if (stopping.get()) return
        val isStill = activity == "still"
        val pending = stillJob

        if (!isStill) {
            // Any activity other than "still" cancels a pending STILL switch, so STILL is reached
            // only after STILL_AFTER_MS with no other activity in between.
            pending?.cancel(); stillJob = null
            switchProfile(Profile.MOVING)
            return
        }
        // A repeated "still" neither restarts the 3-minute timer nor schedules a switch when the
        // profile is already STILL.
        if (pending?.isActive == true) return
        if (profile == Profile.STILL) return

        stillJob = scope.launch {
            delay(STILL_AFTER_MS)
            switchProfile(Profile.STILL)
        }
    }

    /** Cấu hình tracking đổi ⇒ đăng ký lại request cho profile hiện tại. */
    fun onConfigChanged() {
        // This keeps the current profile but rebuilds the request from the new config values.
        main.post { requestLocation(profile) }
    }

    private fun switchProfile(target: Profile) {
        main.post {
            // This check runs on the main thread, the only thread that sets requestedProfile, so
            // repeated switches to the current profile do not rebuild the request.
            if (requestedProfile == target) return@post
            requestLocation(target)
        }
    }

    // ---- watcher inputs ---------------------------------------------------

    fun onGpsChanged(enabled: Boolean) {
        if (enabled) {
            main.post { requestLocation(profile) }
        }
        refreshNotification(force = true)
        StatusHub.emit()
    }

    fun onNetworkRestored() {
        lastUploadAttemptMs = 0
        // Lùi mốc heartbeat về ít nhất một giờ trước để nhịp tới gửi heartbeat.
        lastHeartbeatAttemptMs = minOf(
            lastHeartbeatAttemptMs,
            System.currentTimeMillis() - 3_600_000L,
        )
        // Đừng đợi vòng lặp.
        scope.launch { tick(flushImmediately = true) }
    }

    // ---- helpers ----------------------------------------------------------

    /**
     * @param recordEvent false thì không ghi sự kiện "service_stopped".
     */
    fun shutdown(reason: String, recordEvent: Boolean = true) {
        // compareAndSet makes shutdown run only once; stopping stays true for the rest of this
        // instance, so onStartCommand stops any later start.
        if (!stopping.compareAndSet(false, true)) return
        // Chỉ ghi service_stopped khi service đã bắt đầu.
        if (recordEvent && begun.get()) {
            HealthMonitor.record("service_stopped", mapOf("reason" to reason))
        }
        Core.stats.serviceAlive = false
        Log.i(TAG, "tracking stopped ($reason)")
        // Teardown is posted to the main thread because the location and receiver registrations
        // were made there.
        main.post {
            teardown()
            stopForegroundCompat()
            stopSelf()
            StatusHub.emit()
        }
    }

    /** Luôn chạy trên luồng chính. */
    private fun teardown() {
        stillJob?.cancel()
        loopJob?.cancel()
        runCatching { fused.removeLocationUpdates(locationCallback) }
        ActivityTransitions.unregister(this)
        HealthMonitor.unregister(this)
    }

    private fun stopForegroundCompat() {
        runCatching {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
        foreground = false
    }

    private fun refreshNotification(force: Boolean) {
        // Debounce: điểm đến rất liên tục, đừng cập nhật mỗi lần.
        val now = System.currentTimeMillis()
        // Unforced refreshes are limited to one per 10 seconds; forced ones always update and
        // reset the gap.
        if (!force && now - lastNotificationMs < NOTIFICATION_MIN_GAP_MS) return
        lastNotificationMs = now
        val text = when {
            !DeviceInfo.hasLocation(this) -> "Location permission is off. Open the app to allow it."
            !DeviceInfo.gpsEnabled(this) -> "GPS is off. Turn it on."
            else -> TEXT_ACTIVE
        }
        if (!stopping.get()) {
            Notifications.updateTracking(this, title = TITLE, text = text)
        }
    }

    private enum class Profile { MOVING, STILL }

    companion object {
        const val ACTION_START = "com.belleren.roam.action.START_TRACKING"
        const val ACTION_STOP = "com.belleren.roam.action.STOP_TRACKING"
        const val EXTRA_REASON = "reason"
        private const val TAG = "RoamTracking"
        private const val TITLE = "Northgate Tracker"
        private const val TEXT_ACTIVE = "Active"

        /** Khoảng nghỉ giữa hai nhịp của vòng lặp nền. */
        private const val TICK_MS = 15_000L

        // Ở STILL mà tốc độ (m/s) vượt ngưỡng này thì quay lại MOVING.
        private const val MOVING_SPEED_MPS = 2.5f

        /** Đứng yên liên tục 3 phút ⇒ chuyển sang STILL. */
        private const val STILL_AFTER_MS = 3 * 60 * 1000L

        // Khoảng tối thiểu giữa hai lần cập nhật notification không bắt buộc.
        private const val NOTIFICATION_MIN_GAP_MS = 10_000L

        // Số lần ghi điểm giữa hai lần dọn hàng đợi.
        private const val TRIM_EVERY = 200

        @Volatile
        var current: TrackingService? = null
            private set

        fun isAlive(): Boolean {
            val c = current
            // The service counts as alive only after startForeground succeeded and before
            // shutdown() begins.
            return c != null && c.foreground && !c.stopping.get()
        }

        /** Vị trí có bị đánh dấu là giả lập không. */
        fun isMock(location: Location): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
            else @Suppress("DEPRECATION") location.isFromMockProvider

        /** "gps" hoặc "network"; mọi provider khác được gộp thành "fused". */
        fun providerOf(location: Location): String = when (location.provider) {
            LocationManager.GPS_PROVIDER -> LocationManager.GPS_PROVIDER
            LocationManager.NETWORK_PROVIDER -> LocationManager.NETWORK_PROVIDER
            else -> "fused"
        }
    }
}
