package com.belleren.roam

import android.content.Context
import com.belleren.roam.channel.StatusHub
import com.belleren.roam.channel.WebDownloads
import com.belleren.roam.core.Core
import com.belleren.roam.core.WebSessionLink
import com.belleren.roam.device.DeviceInfo
import com.belleren.roam.device.OemInstructions
import com.belleren.roam.tracking.CurrentLocation
import com.belleren.roam.tracking.Tracking
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Flutter plug-in: the host's engine attaches it, and the Dart side reaches the tracking core
 * through the "com.belleren.roam/tracking" method channel and the "com.belleren.roam/status"
 * event channel.
 */
class RoamPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var app: Context
    private var engine: FlutterEngine? = null
    private var methods: MethodChannel? = null
    private var status: EventChannel? = null
    /**
     * SupervisorJob keeps one failing call from cancelling the scope for later calls. The IO
     * dispatcher keeps the blocking work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        app = binding.applicationContext
        // Core is set up before the handlers are registered, so the first call finds it ready.
        Core.init(app)
        engine = binding.flutterEngine
        methods = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
        status = EventChannel(binding.binaryMessenger, STATUS_CHANNEL).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) = StatusHub.attach(events)

                override fun onCancel(arguments: Any?) = StatusHub.detach()
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handlers are cleared first, so no call or listen arrives while the rest is torn
        // down.
        methods?.setMethodCallHandler(null)
        status?.setStreamHandler(null)
        // The hub is detached here too, not only through onCancel.
        StatusHub.detach()
        methods = null
        status = null
        engine = null
    }

    /**
     * An unknown method answers notImplemented at once, on the calling thread, without going
     * through answer.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "link" -> answer(result) {
                // base_url and device_id are required and answer bad_args when absent; user_agent
                // may be null.
                WebSessionLink.link(app, call.need("base_url"), call.need("device_id"), call.argument("user_agent"))
            }
            "refreshDuty" -> answer(result) { WebSessionLink.refreshDuty(app) }
            "start" -> answer(result) { Tracking.start(app, Tracking.REASON_USER) }
            "stop" -> answer(result) { Tracking.stop(app, Tracking.REASON_USER) }
            "status" -> answer(result) { Tracking.status() }
            "logout" -> answer(result) { Tracking.clearSession(app) }
            "appResumed" -> answer(result) { Tracking.onAppResumed(app) }
            "appPaused" -> answer(result) { Core.appVisible = false }
            "deviceInfo" -> answer(result) { DeviceInfo.info(app) }
            "permissionStatus" -> answer(result) { DeviceInfo.permissionStatus(app) }
            "oemInstructions" -> answer(result) { OemInstructions.forBrand(DeviceInfo.brand()) }
            "currentLocation" -> answer(result) {
                // Numbers are read as Number because the standard codec sends a Dart int as
                // Integer or Long depending on its size, and a whole double may arrive as an int.
                CurrentLocation.get(
                    app,
                    maxAgeMs = call.need<Number>("max_age_ms").toLong(),
                    maxAccuracyM = call.need<Number>("max_accuracy_m").toDouble(),
                    timeoutMs = call.need<Number>("timeout_ms").toLong(),
                )
            }
            "attachDownloads" -> answer(result) {
                val id = call.need<Number>("webview_id").toLong()
                // The WebView is looked up and touched on the main thread, since Android WebViews
                // require it.
                withContext(Dispatchers.Main) {
                    val webView = engine?.let { WebViewFlutterAndroidExternalApi.getWebView(it, id) }
                        ?: throw IllegalArgumentException("no WebView $id")
                    WebDownloads.attach(app, webView)
                    true
                }
            }
            else -> result.notImplemented()
        }
    }

    /** Runs [block] off the main thread and answers on it; a bad argument answers an error. */
    private fun answer(result: MethodChannel.Result, block: suspend () -> Any?) {
        scope.launch {
            // A block that returns nothing answers null rather than Unit, which the codec could
            // not send.
            val outcome = runCatching { block().takeUnless { it is Unit } }
            // Flutter requires a result to be sent on the platform thread.
            withContext(Dispatchers.Main) {
                // IllegalArgumentException, from need or a missing WebView, maps to bad_args. Any
                // other throwable maps to failed, and both carry the message.
                outcome.fold(
                    onSuccess = { result.success(it) },
                    onFailure = {
                        result.error(if (it is IllegalArgumentException) "bad_args" else "failed", it.message, null)
                    },
                )
            }
        }
    }

    /**
     * An absent key and an explicit null are treated alike.
     */
    private fun <T> MethodCall.need(key: String): T =
        argument<T>(key) ?: throw IllegalArgumentException("$key is required")

    companion object {
        // Both names must match the Dart side exactly, or calls and events never meet.
        const val METHOD_CHANNEL = "com.belleren.roam/tracking"
        const val STATUS_CHANNEL = "com.belleren.roam/status"
    }
}
