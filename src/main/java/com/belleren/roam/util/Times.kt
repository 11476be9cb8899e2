package com.belleren.roam.util

import java.time.Instant
import java.time.ZoneId

object Times {
    /** The instant as ISO-8601 UTC text, e.g. 2024-05-01T08:30:00.250Z. */
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /** The device's local date of [ms], e.g. 2024-05-01. */
    fun localDate(ms: Long): String = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    /** The zone named [id], or the device's zone when it is null, blank or unknown. */
    fun zoneOrDefault(id: String?): ZoneId =
        id?.takeIf { it.isNotBlank() }?.let { runCatching { ZoneId.of(it.trim()) }.getOrNull() } ?: ZoneId.systemDefault()
}
