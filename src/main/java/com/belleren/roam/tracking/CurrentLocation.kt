/*
 * Answers a one-shot location query as a map of coordinates, accuracy, ISO capture time, mock
 * flag, provider and a tag naming which step produced it. Every step converts its fix to LastFix
 * first, so all sources produce the same map shape.
 */
package com.belleren.roam.tracking

import android.content.Context
import android.location.Location
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.belleren.roam.core.Core
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.util.Times
import com.belleren.roam.util.awaitOrNull
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot "get current location". Tries, in order:
 *  1. the service's latest in-memory fix (no system call) if it satisfies the freshness asks;
 *  2. a fresh single fix via `FusedLocationProviderClient.getCurrentLocation()`, bounded by
 *     `timeoutMs`;
 *  3. the newer of the service fix and a last-known fix, accepted only if it is no older
 *     than 2x `maxAgeMs`.
 *
 * A timeout or missing permission resolves to `null`.
 * Devices without location support also return `null` immediately.
 */
internal object CurrentLocation {

    suspend fun get(
        context: Context,
        maxAgeMs: Long,
        maxAccuracyM: Double,
        timeoutMs: Long
    ): Map<String, Any?>? {
        val app = context.applicationContext
        // Initialises Core before Core.stats is read below.
        Core.init(app)
        if (!DeviceInfo.hasLocation(app)) return null

        val now = System.currentTimeMillis()
        val serviceFix = Core.stats.lastFix
        // The age must fall within 0..maxAgeMs, so a fix stamped in the future is rejected here; a
        // missing accuracy counts as Double.MAX_VALUE and fails any finite maxAccuracyM.
        if (serviceFix != null
            && now - serviceFix.capturedAtMs in 0..maxAgeMs
            && (serviceFix.accuracyM ?: Double.MAX_VALUE) <= maxAccuracyM
        ) {
            return toMap(serviceFix, "service")
        }

        val client = LocationServices.getFusedLocationProviderClient(app)
        val priority = if (DeviceInfo.hasFineLocation(app)) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        }
        // A cached fix may be reused only if it is at most min(maxAgeMs, 5 s) old, e.g. maxAgeMs
        // 60000 gives 5000; the duration never drops below 1 s.
        val request = CurrentLocationRequest.Builder()
            .setPriority(priority)
            .setMaxUpdateAgeMillis(minOf(maxAgeMs, 5_000L))
            .setDurationMillis(timeoutMs.coerceAtLeast(1_000L))
            .build()
        val cancel = CancellationTokenSource()
        val fresh: Location? = try {
            // The coroutine limit of timeoutMs + 1000 always exceeds the request duration of
            // max(timeoutMs, 1000); if the limit passes, the result is null.
            withTimeoutOrNull(timeoutMs + 1_000L) {
                client.getCurrentLocation(request, cancel.token).awaitOrNull()
            }
        } catch (_: SecurityException) {
            null
        } finally {
            // Cancels the pending request whether it succeeded, timed out or threw.
            cancel.cancel()
        }
        if (fresh != null) return toMap(fresh.toLastFix(), "fused")

        val lastKnown = try {
            withTimeoutOrNull(2_000L) { client.lastLocation.awaitOrNull() }?.toLastFix()
        } catch (_: SecurityException) {
            null
        }
        // Picks the newer fix by capture time; the service fix is considered again here with no
        // accuracy check.
        val best = listOfNotNull(serviceFix, lastKnown).maxByOrNull { it.capturedAtMs } ?: return null
        // Allows twice maxAgeMs, e.g. 30000 accepts fixes up to 60000 ms old; unlike the first
        // check, a future timestamp passes.
        if (System.currentTimeMillis() - best.capturedAtMs <= maxAgeMs * 2) {
            // Reference equality picks the tag; on equal timestamps maxByOrNull keeps the first,
            // the service fix.
            return toMap(best, if (best === serviceFix) "service" else "last_known")
        }
        return null
    }

    /**
     * A time of 0 or less is replaced by the current clock.
     */
    private fun Location.toLastFix(): LastFix = LastFix(
        lat = latitude,
        lng = longitude,
        accuracyM = if (hasAccuracy()) accuracy.toDouble() else null,
        capturedAtMs = if (time > 0) time else System.currentTimeMillis(),
        isMock = TrackingService.isMock(this),
        provider = TrackingService.providerOf(this)
    )

    private fun toMap(fix: LastFix, source: String): Map<String, Any?> = mapOf(
        "lat" to fix.lat,
        "lng" to fix.lng,
        "accuracy_m" to fix.accuracyM?.let { Payloads.round(it, 1) },
        "captured_at" to Times.iso(fix.capturedAtMs),
        "is_mock" to fix.isMock,
        "provider" to fix.provider,
        "source" to source
    )
}
