package com.belleren.roam.tracking

/** Telemetry bundled into one heartbeat ping. */
data class HeartbeatData(
    val recordedAtMs: Long,
    val batteryPct: Int?,
    val isCharging: Boolean,
    val gpsEnabled: Boolean,
    val network: String,
    val permissions: Map<String, Boolean>,
    val trackingState: String,
    val queueSize: Int,
    val appVersionCode: Long,
    val lastLocation: LastFix?,
)
