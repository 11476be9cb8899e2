package com.belleren.roam.tracking

import java.util.concurrent.TimeUnit
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/** JSON bodies for the Field API, and the checks that keep a batch from being refused outright. */
internal object Payloads {
    /** A point stamped further ahead than this is refused by the server. */
    private val MAX_FUTURE_MS = TimeUnit.DAYS.toMillis(1)

    /**
     * round(4.89526, 4): the factor is 10000, 48952.6 rounds to 48953, and the result is 4.8953.
     * Exact ties round to even.
     */
    fun round(value: Double, places: Int): Double {
        val factor = 10.0.pow(places)
        return kotlin.math.round(value * factor) / factor
    }

    /**
     * A meta that does not parse is sent as an empty object, so one bad row does not fail the
     * batch.
     */
    fun events(batch: List<TrackEvent>): JSONObject =
        JSONObject().put("events", JSONArray(batch.map { e ->
            JSONObject()
                .put("client_id", e.clientId)
                .put("type", e.type)
                .put("occurred_at_ms", e.occurredAtMs)
                .put("occurred_at", e.occurredAt)
                .put("meta", e.meta?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject())
        }))

    /**
     * Optional fields pass through orNull, so each key is always present, as JSON null when
     * unknown.
     */
    fun points(batch: List<TrackPoint>): JSONObject =
        JSONObject().put("points", JSONArray(batch.map { p ->
            JSONObject()
                .put("client_id", p.clientId)
                .put("recorded_at_ms", p.recordedAtMs)
                .put("recorded_at", p.recordedAt)
                .put("lat", p.lat)
                .put("lng", p.lng)
                .put("accuracy_m", orNull(p.accuracyM))
                .put("speed_mps", orNull(p.speedMps))
                .put("bearing", orNull(p.bearing))
                .put("altitude", orNull(p.altitude))
                .put("activity", orNull(p.activity))
                .put("battery_pct", orNull(p.batteryPct))
                .put("is_charging", orNull(p.isCharging))
                .put("is_mock", p.isMock)
                .put("provider", orNull(p.provider))
        }))

    /**
     * last_location is an explicit JSON null when there is no fix.
     */
    fun heartbeat(data: HeartbeatData): JSONObject =
        JSONObject()
            .put("recorded_at_ms", data.recordedAtMs)
            .put("battery_pct", orNull(data.batteryPct))
            .put("is_charging", data.isCharging)
            .put("gps_enabled", data.gpsEnabled)
            .put("network", data.network)
            .put("permissions", JSONObject(data.permissions))
            .put("tracking_state", data.trackingState)
            .put("queue_size", data.queueSize)
            .put("app_version_code", data.appVersionCode)
            .put("last_location", data.lastLocation?.let { JSONObject(it.toStoreJson()) } ?: JSONObject.NULL)

    /** False for what the server refuses outright: bad coordinates, or a time <= 0 or far ahead. */
    fun isValid(point: TrackPoint, nowMs: Long): Boolean =
        point.lat.isFinite() && point.lat in -90.0..90.0 &&
            point.lng.isFinite() && point.lng in -180.0..180.0 &&
            point.recordedAtMs > 0 && point.recordedAtMs <= nowMs + MAX_FUTURE_MS

    /**
     * org.json's put with a Kotlin null removes the key, so null is replaced with JSONObject.NULL
     * to keep the key.
     */
    private fun orNull(value: Any?): Any = value ?: JSONObject.NULL
}
