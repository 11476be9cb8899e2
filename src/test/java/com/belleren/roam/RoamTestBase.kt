package com.belleren.roam

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.webkit.CookieManager
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belleren.roam.core.Core
import com.belleren.roam.tracking.TrackingService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import fieldapi.FieldApiServer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the host's part: a fresh Core, WorkManager and Field API stand-in per test, the plug-in
 * attached to a stand-in engine, and the Dart side's calls by channel name.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RoamTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: FieldApiServer
    protected val messenger = BinaryMessenger()
    protected val engine = FlutterEngine()
    private val plugin = RoamPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    private val services = ArrayList<ServiceController<TrackingService>>()

    @Before
    fun attach() {
        // Core is process-wide; each test gets a new Application, so it is wired afresh.
        Core::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        server = FieldApiServer()
        binding = FlutterPlugin.FlutterPluginBinding(app, messenger, engine)
        plugin.onAttachedToEngine(binding)
    }

    @After
    fun detach() {
        services.forEach { runCatching { it.destroy() } }
        idle()
        plugin.onDetachedFromEngine(binding)
        server.close()
    }

    /** Calls [method] as Dart would and returns the answer; an error answer fails the test. */
    protected fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val (value, error) = answer(method, args)
        check(error == null) { "$method answered $error" }
        return value
    }

    /** The error code that [method] answers. */
    protected fun callError(method: String, args: Map<String, Any?>? = null): String? = answer(method, args).second

    private fun answer(method: String, args: Map<String, Any?>?): Pair<Any?, String?> {
        var answered = false
        var value: Any? = null
        var error: String? = null
        messenger.invokeMethod(RoamPlugin.METHOD_CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { value = result; answered = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; answered = true }
            override fun notImplemented() { error = "notImplemented"; answered = true }
        })
        await("$method to answer") { answered }
        return value to error
    }

    /** Logs the worker in on the web and links the session; the server's config is [config]. */
    protected fun link(config: JSONObject = JSONObject().put("upload_batch", 1)): Map<*, *> {
        server.config = config
        server.addWebSession("web-1", 42)
        CookieManager.getInstance().setCookie(server.baseUrl + "/bde", "${FieldApiServer.COOKIE}=web-1")
        return call("link", mapOf("base_url" to server.baseUrl, "device_id" to "device-1", "user_agent" to "test")) as Map<*, *>
    }

    /** Runs the service that the plug-in asked Android to start, as Android would. */
    protected fun runStartedService(): TrackingService {
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "no service was started" }
        return deliver(intent)
    }

    protected fun deliver(intent: Intent): TrackingService {
        val controller = Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        services.add(controller)
        idle()
        return controller.get()
    }

    /** Hands [service] a fix as Play services would, through the callback it registered. */
    protected fun fix(service: TrackingService, lat: Double, lng: Double, accuracy: Float = 5f, speed: Float? = null) {
        val location = Location("gps").apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            speed?.let { this.speed = it }
        }
        val callback = TrackingService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(location)))
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    protected fun <T> received(read: FieldApiServer.() -> T): T = synchronized(server) { server.read() }
}
