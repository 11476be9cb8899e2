package com.belleren.roam.example

import android.Manifest
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import fieldapi.FieldApiServer
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A field worker's day, run as the host app runs the plug-in: Robolectric is the Android host, the
 * Field API stand-in the server. Run it with `mvn -q test -Dtest=RoamExample`.
 */
@RunWith(RobolectricTestRunner::class)
class RoamExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // What the host app's merged manifest does at start; work-testing's WorkManager runs the
        // backstops here, since the AARs' generated resources only exist in the host's build.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Granted before the plug-in attaches, so the permission checks behind permissionStatus
        // and start find them allowed.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // use closes the server only after host.detach, once the services' uploads have ended.
        FieldApiServer().use { server ->
            server.config = JSONObject().put("upload_batch", 2)
            server.addWebSession("web-session-1", 7)
            val host = FlutterHost(app)
            host.attach()
            host.listen { println("status stream: ${(it as Map<*, *>)["state"]}") }

            // The worker logged in inside the WebView.
            CookieManager.getInstance().setCookie("${server.baseUrl}/bde", "${FieldApiServer.COOKIE}=web-session-1")
            // Prints the error code when the call failed, else the value it answered.
            fun show(method: String, args: Map<String, Any?>? = null) =
                host.call(method, args).let { println("$method -> ${it.error?.let { e -> "error $e" } ?: it.value}") }

            show("deviceInfo")
            show("permissionStatus")
            show("oemInstructions")
            show("link", mapOf("base_url" to server.baseUrl, "device_id" to "example-device", "user_agent" to "RoamExample"))
            show("appResumed")
            show("start")
            // Null when start did not ask Android to start a service, and then no fixes are sent.
            val service = host.runStartedService()
            if (service != null) {
                host.fix(service, 52.3702, 4.8952)
                // The 50 ms gap gives the two fixes different timestamps, since fix stamps each
                // one with currentTimeMillis.
                Thread.sleep(50)
                host.fix(service, 52.3710, 4.8960)
                // Read under the server's lock, which the report at the end also takes. The config
                // above sets upload_batch to 2.
                host.await("the points to reach the server") { synchronized(server) { server.points.size } == 2 }
            }
            show("currentLocation", mapOf("max_age_ms" to 60_000, "max_accuracy_m" to 50.0, "timeout_ms" to 1_000))
            show("status")
            // Registers the WebView as id 1 on the engine the plug-in holds, so the webview_id 1
            // below resolves.
            WebViewFlutterAndroidExternalApi.register(host.engine, 1, WebView(app))
            show("attachDownloads", mapOf("webview_id" to 1))
            show("appPaused")
            show("stop")
            show("refreshDuty")
            show("logout")
            synchronized(server) {
                println("server received ${server.points.size} points, ${server.events.size} events, ${server.heartbeats.size} heartbeats")
            }
            host.detach()
        }
    }
}
