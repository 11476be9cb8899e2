package com.belleren.roam.tracking

/**
 * A single tracked location fix.
 * `id` is the local row id; [clientId] identifies the fix across devices and server.
 * The optional sensor fields default to null/false.
 */
data class TrackPoint(
    val clientId: String,
    /** Millis since epoch. */
    val recordedAtMs: Long,
    /** Text form of [recordedAtMs]. */
    val recordedAt: String,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val bearing: Double? = null,
    val altitude: Double? = null,
    /** Detected activity at capture time, if known. */
    val activity: String? = null,
    val batteryPct: Int? = null,
    val isCharging: Boolean? = null,
    val isMock: Boolean = false,
    val provider: String? = null,
    val id: Long = 0,
)
