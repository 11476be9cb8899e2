/*
 * Uploads queued tracking events and points to the backend and sends heartbeats that can trigger a
 * forced update or a config refresh. A flush drains events first and moves on to points only when
 * every event batch succeeded. HTTP results become a FlushOutcome, and that outcome drives the
 * shared retry backoff. The mutex is held for a whole flush and for the heartbeat request itself,
 * so the two never post at the same time. Both paths record results in Core.stats and call
 * StatusHub.emit.
 */
package com.belleren.roam.tracking

import android.content.Context
import android.util.Log

import com.belleren.roam.channel.StatusHub
import com.belleren.roam.core.ApiResult
import com.belleren.roam.core.Core
import com.belleren.roam.core.TrackingConfig
import com.belleren.roam.device.DeviceInfo

import java.io.IOException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Sends queued data to the backend. Flushes and heartbeat requests are
 *  serialized by a mutex. */
internal object Uploader {

    private const val TAG = "RoamUploader"
    /**
     * Caps the batch loop for each queue. At the largest point batch of 500 that is 150,000 points
     * per flush; at 100 per event batch it is 30,000 events. Anything left over waits for the next
     * flush.
     */
    private const val MAX_BATCHES_PER_FLUSH = 300 // safety bound: ~150k points

    private val mutex = Mutex()
    private val backoff = Backoff()

    /** Clears retry backoff. */
    fun reset() = backoff.reset()

    /** Connectivity returned — retry immediately instead of waiting out the
     *  backoff delay. */
    fun onNetworkRestored() = backoff.reset()

    /**
     * Returns NO_SESSION or DEFERRED before any request, and without changing the backoff. Passing
     * ignoreBackoff skips only the backoff check, not the session check.
     */
    suspend fun flush(ignoreBackoff: Boolean = false): FlushOutcome = mutex.withLock {
        if (!Core.session.hasSession) return FlushOutcome.NO_SESSION
        val now = System.currentTimeMillis()
        if (!ignoreBackoff && !backoff.canAttempt(now)) return FlushOutcome.DEFERRED

        var outcome: FlushOutcome? = null
        try {
            // A non-OK event result ends the flush. OK turns into null here, so the point upload
            // runs next.
            outcome = flushEvents().takeIf { it != FlushOutcome.OK }
            if (outcome == null) outcome = flushPoints()
        } catch (e: IOException) {
            Log.i(TAG, "upload failed: ${e.message}")
            // Records the error only while a session still exists.
            if (Core.session.hasSession) Core.stats.lastError = "network"
            outcome = FlushOutcome.FAILED
        }

        // Only OK clears the backoff. FAILED and UPDATE_REQUIRED push it further out, and
        // UNAUTHORIZED leaves it unchanged.
        when (outcome) {
            FlushOutcome.OK -> backoff.reset()
            FlushOutcome.FAILED, FlushOutcome.UPDATE_REQUIRED ->
                backoff.onFailure(System.currentTimeMillis())
            else -> Unit
        }
        StatusHub.emit()
        return outcome
    }

    private fun flushEvents(): FlushOutcome {
        // Each pass reads up to 100 events. A 422 counts as a permanent rejection, so the batch is
        // deleted anyway and the queue moves on.
        repeat(MAX_BATCHES_PER_FLUSH) {
            val batch = Core.queue.nextEvents(100)
            if (batch.isEmpty()) return FlushOutcome.OK
            val res = Core.api.post("tracking/events", Payloads.events(batch))
            when {
                res.ok || res.code == 422 -> {
                    if (res.code == 422) Log.w(TAG, "events rejected: ${res.message}")
                    Core.queue.deleteEvents(batch.map { it.id })
                }
                else -> return failure(res)
            }
        }
        return FlushOutcome.OK
    }

    private fun flushPoints(): FlushOutcome {
        // Keeps a bad config value in range: 0 becomes 1, and 1000 becomes 500.
        val batchSize = Core.session.trackingConfig.uploadBatch.coerceIn(1, 500)
        repeat(MAX_BATCHES_PER_FLUSH) {
            val batch = Core.queue.nextPoints(batchSize)
            if (batch.isEmpty()) return FlushOutcome.OK
            val now = System.currentTimeMillis()
            // Invalid points are deleted locally and never sent. An all-invalid batch still uses
            // up one of the 300 passes.
            val (valid, invalid) = batch.partition { Payloads.isValid(it, now) }
            if (invalid.isNotEmpty()) Core.queue.deletePoints(invalid.map { it.id })
            if (valid.isEmpty()) return@repeat
            val outcome = sendPoints(valid)
            if (outcome != FlushOutcome.OK) return outcome
            // Progress is recorded after each successful batch, so a failure later in the loop
            // keeps the earlier timestamp.
            Core.stats.lastUploadAtMs = System.currentTimeMillis()
            Core.stats.lastError = null
            StatusHub.emit()
        }
        return FlushOutcome.OK
    }

    /** Sends points in one request; on 413/422 splits into halves so a single
     *  bad point can't block the whole queue. */
    private fun sendPoints(points: List<TrackPoint>): FlushOutcome {
        // A request that fails with IOException propagates to flush, which treats it as FAILED.
        val res = Core.api.post("tracking/points", Payloads.points(points))
        when {
            res.ok -> {
                Core.queue.deletePoints(points.map { it.id })
                return FlushOutcome.OK
            }
            res.code == 422 || res.code == 413 -> {
                if (points.size == 1) {
                    Log.w(TAG, "point ${points[0].clientId} rejected: ${res.message}")
                    Core.queue.deletePoints(listOf(points[0].id))
                    return FlushOutcome.OK
                }
                // Example: 8 points with one bad point give halves of 4, then 2, then 1. The bad
                // point alone is deleted and the others are sent. A non-OK first half skips the
                // second half.
                val mid = points.size / 2
                val first = sendPoints(points.subList(0, mid))
                if (first != FlushOutcome.OK) return first
                return sendPoints(points.subList(mid, points.size))
            }
            else -> return failure(res)
        }
    }

    /**
     * For example, a 500 with message "busy" is stored as "http_500: busy". A 401 leaves lastError
     * untouched.
     */
    private fun failure(res: ApiResult): FlushOutcome = when (res.code) {
        401 -> FlushOutcome.UNAUTHORIZED
        426 -> {
            Core.stats.lastError = "update_required"
            FlushOutcome.UPDATE_REQUIRED
        }
        else -> {
            Core.stats.lastError = "http_${res.code}" + (res.message?.let { ": $it" } ?: "")
            FlushOutcome.FAILED
        }
    }

    /** Sends a heartbeat. Handles the reply directives (refresh config, force
     *  update). Returns null when there is no session or the call could not
     *  be made or failed. */
    suspend fun heartbeat(context: Context): HeartbeatReply? {
        val app = context.applicationContext
        // Core is initialised from the application context before any Core access, so the
        // heartbeat can run without a prior flush.
        Core.init(app)
        if (!Core.session.hasSession) return null
        val stats = Core.stats
        val (batteryPct, charging) = DeviceInfo.battery(app)
        val data = HeartbeatData(
            recordedAtMs = System.currentTimeMillis(),
            batteryPct = batteryPct,
            isCharging = charging,
            gpsEnabled = DeviceInfo.gpsEnabled(app),
            network = DeviceInfo.network(app),
            permissions = DeviceInfo.heartbeatPermissions(app),
            trackingState = if (TrackingService.isAlive()) "running" else "stopped",
            queueSize = Core.queue.pointCount(),
            appVersionCode = Core.appVersionCode.takeIf { it > 0L } ?: Core.session.appVersionCode,
            lastLocation = stats.lastFix,
        )

        // Device data is gathered outside the lock, and only the post waits for a running flush.
        // An IOException becomes null, and the method then returns null.
        val res = mutex.withLock {
            try {
                Core.api.post("heartbeat", Payloads.heartbeat(data))
            } catch (e: IOException) {
                Log.i(TAG, "heartbeat failed: ${e.message}")
                null
            }
        } ?: return null

        if (!res.ok) {
            // 401 and 426 are not recorded in lastError here, while any other failure is recorded.
            if (res.code == 401 || res.code == 426) return null
            stats.lastError = "heartbeat_http_${res.code}"
            return null
        }
        stats.lastHeartbeatAtMs = System.currentTimeMillis()
        // A successful reply with no body still counts as a heartbeat, and it carries no
        // directives.
        val body = res.data ?: return HeartbeatReply(null, null, null)

        val reply = HeartbeatReply(
            shouldRun = if (body.has("tracking_should_run") &&
                !body.isNull("tracking_should_run")) body.optBoolean("tracking_should_run") else null,
            configVersion = TrackingConfig.str(body, "config_version"),
            minVersionCode = if (body.has("min_version_code") &&
                !body.isNull("min_version_code")) body.optLong("min_version_code") else null,
        )

        // Client-side version gate
        reply.minVersionCode?.let { min ->
            if (data.appVersionCode > 0L && min > data.appVersionCode) {
                Tracking.onUpdateRequired()
            }
        }
        reply.configVersion?.let { version ->
            if (version != Core.session.configVersion) refreshConfig(version)
        }
        StatusHub.emit()
        return reply
    }

    /**
     * Runs outside the mutex. A failure leaves the stored configVersion as it was, so the next
     * heartbeat whose version differs tries again. The saved version prefers the one in the config
     * body.
     */
    private fun refreshConfig(version: String) {
        try {
            val res = Core.api.get("config")
            val data = res.data
            if (res.ok && data != null) {
                Core.session.saveConfig(data, TrackingConfig.str(data, "config_version") ?: version)
                TrackingService.current?.onConfigChanged()
                Log.i(TAG, "config refreshed to $version")
            }
        } catch (e: IOException) {
            Log.i(TAG, "config refresh failed: ${e.message}")
        }
    }
}
