/*
 * Holds one location fix and round-trips it through a flat JSON string: fromStoreJson reads back
 * what toStoreJson writes, where null accuracy_m and provider are left out and come back as null.
 */
package com.belleren.roam.tracking

import org.json.JSONObject

/** The last captured location fix. */
data class LastFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val capturedAtMs: Long,
    val isMock: Boolean = false,
    val provider: String? = null,
) {
    /** Storage form as plain JSON. */
    fun toStoreJson(): String =
        JSONObject()
            .put("lat", lat)
            .put("lng", lng)
            .putOpt("accuracy_m", accuracyM)
            .put("captured_at_ms", capturedAtMs)
            .put("is_mock", isMock)
            .putOpt("provider", provider)
            .toString()

    companion object {
        /** Parses the storage form; returns null for blank or unparseable input. */
        fun fromStoreJson(text: String?): LastFix? {
            // Null, empty or whitespace-only text returns null without parsing.
            if (text.isNullOrBlank()) return null
            // Malformed JSON or a missing lat, lng or captured_at_ms key throws inside, and
            // getOrNull turns that into null.
            return runCatching {
                val obj = JSONObject(text)
                // A non-numeric or non-finite accuracy_m reads as null, and a missing is_mock
                // defaults to false.
                LastFix(
                    lat = obj.getDouble("lat"),
                    lng = obj.getDouble("lng"),
                    accuracyM = if (obj.isNull("accuracy_m")) null else obj.optDouble("accuracy_m").takeIf { it.isFinite() },
                    capturedAtMs = obj.getLong("captured_at_ms"),
                    isMock = obj.optBoolean("is_mock", false),
                    provider = if (obj.isNull("provider")) null else obj.optString("provider"),
                )
            }.getOrNull()
        }
    }
}
