/*
 * Wraps an HTTP status code with its optionally parsed JSON body, exposing success and the body's
 * error fields.
 */
package com.belleren.roam.core

import org.json.JSONObject

internal class ApiResult(val code: Int, val json: JSONObject?) {
    val ok: Boolean get() = code in 200..299
    val errorCode: String? get() = json?.let { TrackingConfig.str(it, "code") }
    val message: String? get() = json?.let { TrackingConfig.str(it, "message") }
    val data: JSONObject? get() = json?.optJSONObject("data")
}
