package com.belleren.roam.core

import org.json.JSONObject

/**
 * Tracking settings sent by the server in the link answer and at `GET config`. Keys are the
 * snake_case forms of the property names; an absent or null key keeps its default.
 */
internal data class TrackingConfig(
    val enabled: Boolean = true,
    val movingIntervalS: Int = 30,
    val movingDistanceM: Int = 20,
    val stillIntervalS: Int = 300,
    val maxAccuracyM: Double = 50.0,
    val uploadBatch: Int = 100,
    val heartbeatIntervalS: Int = 300,
    val uploadIntervalS: Int = 120,
    /** Local "HH:mm" at which a running shift stops, or null. */
    val autoStopAt: String? = null,
    /** Zone id for [autoStopAt]; null means the device's zone. */
    val timezone: String? = null,
) {
    companion object {
        fun from(json: JSONObject?): TrackingConfig {
            val d = TrackingConfig()
            // With no JSON, every setting keeps its default.
            if (json == null) return d
            // optInt and optDouble fall back to the default when a key is absent, null or not a
            // number. A non-finite accuracy also falls back. A fractional int value is truncated,
            // so 30.7 becomes 30.
            return TrackingConfig(
                enabled = json.optBoolean("enabled", d.enabled),
                movingIntervalS = json.optInt("moving_interval_s", d.movingIntervalS),
                movingDistanceM = json.optInt("moving_distance_m", d.movingDistanceM),
                stillIntervalS = json.optInt("still_interval_s", d.stillIntervalS),
                maxAccuracyM = json.optDouble("max_accuracy_m", d.maxAccuracyM).takeIf { it.isFinite() } ?: d.maxAccuracyM,
                uploadBatch = json.optInt("upload_batch", d.uploadBatch),
                heartbeatIntervalS = json.optInt("heartbeat_interval_s", d.heartbeatIntervalS),
                uploadIntervalS = json.optInt("upload_interval_s", d.uploadIntervalS),
                autoStopAt = str(json, "auto_stop_at"),
                timezone = str(json, "timezone"),
            )
        }

        /** The non-blank string at [key], or null (a JSON null is null, not "null"). */
        fun str(json: JSONObject, key: String): String? =
            if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }
    }
}
