package com.belleren.roam.example

import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.belleren.roam.RoamPlugin
import com.belleren.roam.tracking.TrackingService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does the Flutter engine's part under Robolectric, and no more: attaches the plug-in, calls its
 * methods by channel name as Dart would, listens on the status channel, and runs the services that
 * the plug-in asked Android to start, handing them fixes as Play services would.
 */
class FlutterHost(private val app: Application) {
    /**
     * The plug-in registers its channels on this messenger, and call and listen go through it, so
     * all three share one instance.
     */
    val messenger = BinaryMessenger()
    val engine = FlutterEngine()
    private val plugin = RoamPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger, engine)
    /**
     * Every controller this host has built, in start order: deliver looks here for the running one
     * and detach destroys them all.
     */
    private val services = ArrayList<ServiceController<TrackingService>>()

    /** A method's answer: its value, or the error code it answered. */
    data class Answer(val value: Any?, val error: String?)

    fun attach() = plugin.onAttachedToEngine(binding)

    fun detach() {
        // Each destroy is wrapped on its own, so one that throws does not stop the others from
        // being destroyed.
        services.forEach { runCatching { it.destroy() } }
        // Work the destroyed services still run (an upload in flight) ends while the server is up.
        val scope = TrackingService::class.java.getDeclaredField("scope").apply { isAccessible = true }
        // Reads TrackingService's private scope field by name, so renaming that field breaks this
        // line.
        await("the services' work to end") { services.all { (scope.get(it.get()) as CoroutineScope).coroutineContext[Job]!!.isCompleted } }
        idle()
        // The plug-in is detached only after the services' jobs have completed and the main looper
        // has been idled.
        plugin.onDetachedFromEngine(binding)
    }

    /**
     * The plug-in answers on the main looper, so await keeps idling it until one of the three
     * callbacks below has set the answer. An error answer keeps only its code.
     */
    fun call(method: String, args: Map<String, Any?>? = null): Answer {
        var answer: Answer? = null
        messenger.invokeMethod(RoamPlugin.METHOD_CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = Answer(result, null) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer(null, errorCode) }
            override fun notImplemented() { answer = Answer(null, "notImplemented") }
        })
        await("$method to answer") { answer != null }
        return answer!!
    }

    fun listen(onEvent: (Any?) -> Unit) = messenger.listen(RoamPlugin.STATUS_CHANNEL, object : EventChannel.EventSink {
        override fun success(event: Any?) = onEvent(event)
    })

    /** Runs the service that Android was last asked to start, or null when none was. */
    fun runStartedService(): TrackingService? = shadowOf(app).nextStartedService?.let { deliver(it) }

    /** Delivers [intent] as Android does for startService: to the running service, else a new one. */
    @Suppress("DEPRECATION") // withIntent is the only way to hand a running controller a new intent
    fun deliver(intent: Intent): TrackingService {
        // Matched by identity against TrackingService.current, so a destroyed service that is no
        // longer current gets a new controller instead of the intent.
        val running = services.lastOrNull { it.get() === TrackingService.current }
        // A second intent to the one existing service gets start id 2 (services.size + 1), so it
        // is not handed start id 1 again.
        val controller = running?.withIntent(intent)?.startCommand(0, services.size + 1)
            ?: Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1).also { services.add(it) }
        // Runs what onStartCommand posted to the main thread before the service is returned.
        idle()
        return controller.get()
    }

    /** Hands [service] one fix through the LocationCallback it registered with Play services. */
    fun fix(service: TrackingService, lat: Double, lng: Double, accuracy: Float = 5f, speed: Float? = null, mock: Boolean = false) {
        val location = Location("gps").apply {
            isMock = mock
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            // Speed is set only when given, so otherwise the fix reports no speed.
            speed?.let { this.speed = it }
        }
        fixes(service, listOf(location))
    }

    /** Hands [service] one batch of fixes through the LocationCallback it registered with Play services. */
    fun fixes(service: TrackingService, locations: List<Location>) {
        // Reads the service's private locationCallback by name. It must already be set when this
        // runs, or the cast fails.
        val callback = TrackingService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(locations))
    }

    /** Runs what is due on the main thread, where the plug-in answers. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms and idles the main looper on each pass, because answers and posted work
     * only run there. Once the timeout passes, check throws IllegalStateException naming [what].
     */
    fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Milliseconds to nanoseconds: the 10_000 ms default is 10_000_000_000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }
}
