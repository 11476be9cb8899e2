package com.belleren.roam.tracking

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Logical-day cutoff for auto-stop.
 */
object AutoStop {
    /**
     * The most recent configured auto-stop boundary at or before [nowMs], in
     * epoch millis, or null when [autoStopAt] is unset or unparseable. With
     * autoStopAt = "17:30" and now = 09:00, this is yesterday's 17:30; with
     * now = 18:00, it is today's 17:30.
     */
    fun lastCutoffMs(autoStopAt: String?, zone: ZoneId, nowMs: Long): Long? {
        if (autoStopAt == null) return null
        // padStart lets single-digit hours like "7:30" parse as "07:30"; any parse failure
        // disables auto-stop instead of throwing.
        val time = runCatching { LocalTime.parse(autoStopAt.trim().padStart(5, '0')) }.getOrNull()
            ?: return null
        val nowZoned = Instant.ofEpochMilli(nowMs).atZone(zone)
        val todaysCutoff = nowZoned.toLocalDate().atTime(time).atZone(zone)
        // A cutoff exactly equal to now counts as today's, so the boundary is inclusive at now.
        val cutoff = if (todaysCutoff.isAfter(nowZoned)) todaysCutoff.minusDays(1) else todaysCutoff
        return cutoff.toInstant().toEpochMilli()
    }

    /**
     * True when the shift that started at [dutyStartedAtMs] has now crossed a
     * configured auto-stop boundary.
     */
    fun shouldStop(autoStopAt: String?, zone: ZoneId, dutyStartedAtMs: Long, nowMs: Long): Boolean {
        // A zero or negative start means no shift is recorded, so nothing is stopped.
        if (dutyStartedAtMs <= 0L) return false
        val cutoff = lastCutoffMs(autoStopAt, zone, nowMs) ?: return false
        // Only a boundary after the shift's start counts as crossed.
        return dutyStartedAtMs < cutoff && nowMs >= cutoff
    }
}
