package com.belleren.roam

import android.Manifest
import android.app.Application
import android.webkit.CookieManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belleren.roam.core.Core
import com.belleren.roam.example.FlutterHost
import com.belleren.roam.tracking.Uploader
import fieldapi.FieldApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A fresh Core, WorkManager and Field API stand-in per test, and the plug-in attached to a
 * stand-in engine that calls it as Dart would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RoamTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: FieldApiServer
    protected lateinit var host: FlutterHost

    @Before
    fun attach() {
        // Core is process-wide; each test gets a new Application, so it is wired afresh.
        Core::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        Uploader.reset()
        // SynchronousExecutor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Every test starts with all four permissions; tests deny the ones they check.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        server = FieldApiServer()
        host = FlutterHost(app)
        host.attach()
    }

    @After
    fun detach() {
        // Workers still running (the watchdog that link schedules) end while the server is up.
        await("running work to end") { WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty() }
        host.detach()
        server.close()
        Core.queue.close()
    }

    /** Calls [method] as Dart would and returns the answer; an error answer fails the test. */
    protected fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val answer = host.call(method, args)
        // check throws IllegalStateException, which fails the test with the method and its error.
        check(answer.error == null) { "$method answered ${answer.error}" }
        return answer.value
    }

    /** Logs the worker in on the web and links the session; the server's config is [config]. */
    protected fun link(config: JSONObject = JSONObject().put("upload_batch", 1)): Map<*, *> {
        server.config = config
        // User 42 is the user_id that PluginTest expects after a link.
        server.addWebSession("web-1", 42)
        // The cookie is set under /bde, so it is sent to the server's /bde/app/link.
        CookieManager.getInstance().setCookie(server.baseUrl + "/bde", "${FieldApiServer.COOKIE}=web-1")
        return call("link", mapOf("base_url" to server.baseUrl, "device_id" to "device-1", "user_agent" to "test")) as Map<*, *>
    }

    protected fun runStartedService() = checkNotNull(host.runStartedService()) { "no service was started" }

    protected fun await(what: String, condition: () -> Boolean) = host.await(what, condition = condition)

    /** Event types queued on the device or already uploaded. */
    protected fun eventTypes() = Core.queue.nextEvents(1000).map { it.type } + received { events.values.map { it.getString("type") } }

    protected fun <T> received(read: FieldApiServer.() -> T): T = synchronized(server) { server.read() }
}
