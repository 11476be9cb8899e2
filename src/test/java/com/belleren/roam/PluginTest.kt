package com.belleren.roam

import android.Manifest
import android.app.DownloadManager
import android.webkit.WebView
import com.belleren.roam.core.Core
import com.belleren.roam.tracking.Tracking
import com.belleren.roam.tracking.TrackingService
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The plug-in's methods as the Dart side calls them. */
class PluginTest : RoamTestBase() {
    private fun status() = call("status") as Map<*, *>

    /**
     * Robolectric's nextStartedService removes the intent it returns, so each call reads the next
     * start, and gives null when none is left.
     */
    private fun startedReason() = shadowOf(app).nextStartedService?.getStringExtra(TrackingService.EXTRA_REASON)

    @Test
    fun linkSavesTheSessionAndTheHeartbeatDecidesDuty() {
        val linked = link(org.json.JSONObject().put("moving_interval_s", 10))
        assertEquals(true, linked["linked"])
        assertEquals(42L, linked["user_id"])
        assertEquals(true, (linked["status"] as Map<*, *>)["has_session"])
        // received reads the server's state under its lock, the same one its request handler
        // holds.
        assertEquals(received { issuedTokens().single() }, Core.session.token)
        assertEquals(10, Core.session.trackingConfig.movingIntervalS)
        val heartbeat = received { heartbeats.first() }
        assertEquals("stopped", heartbeat.getString("tracking_state"))
        assertEquals(0, heartbeat.getInt("queue_size"))
        // The heartbeat reports tracking as stopped while the server's shouldRun is true, so the
        // service is started with REASON_SERVER.
        assertEquals(Tracking.REASON_SERVER, startedReason())
    }

    @Test
    fun linkWithoutAWebSessionIsSignedOut() {
        val answer = call("link", mapOf("base_url" to server.baseUrl, "device_id" to "d")) as Map<*, *>
        // With no web-session cookie the answer still carries 401, yet the next line shows the
        // server got no request at all.
        assertEquals(mapOf("linked" to false, "reason" to "signed_out", "http_status" to 401), answer)
        assertTrue(received { requests.isEmpty() })

        // An expired web session is redirected to the login page: also signed out.
        server.addWebSession("old", 1)
        server.expireWebSession("old")
        android.webkit.CookieManager.getInstance().setCookie("${server.baseUrl}/bde", "bde_session=old")
        val expired = call("link", mapOf("base_url" to server.baseUrl, "device_id" to "d")) as Map<*, *>
        assertEquals("signed_out", expired["reason"])
        // An expired session gets a 302 redirect to /login, and that status is passed back as
        // http_status.
        assertEquals(302, expired["http_status"])
        assertFalse(Core.session.hasSession)
    }

    @Test
    fun refreshDutyStartsAndStopsAsTheServerSays() {
        server.shouldRun = false
        link()
        // With shouldRun false, linking starts no service.
        assertNull(shadowOf(app).nextStartedService)
        server.shouldRun = true
        assertEquals(true, (call("refreshDuty") as Map<*, *>)["desired_running"])
        // refreshDuty only queues the start; running the started service is what makes isAlive
        // true.
        runStartedService()
        assertTrue(TrackingService.isAlive())
        server.shouldRun = false
        val duty = call("refreshDuty") as Map<*, *>
        assertEquals(false, duty["desired_running"])
        // Once the server says false, refreshDuty also stops the running service.
        assertEquals(false, duty["service_running"])
    }

    @Test
    fun startRunsTheServiceForTheUser() {
        // A null shouldRun means the heartbeat gives no instruction, so only the user's start runs
        // the service.
        server.shouldRun = null
        link()
        assertEquals(true, call("start"))
        assertEquals(Tracking.REASON_USER, startedReason())
    }

    @Test
    fun startIsRefusedWithoutSessionOrLocation() {
        assertEquals(false, call("start"))
        // Before any link, start is refused with no_session.
        assertEquals("no_session", status()["last_error"])

        server.shouldRun = null
        link()
        // Only foreground location is denied; the other permissions granted in RoamTestBase stay.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(false, call("start"))
        assertEquals("permission_missing", status()["state"])
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopEndsTheServiceAndFlushesTheQueue() {
        server.shouldRun = null
        // upload_batch 50 keeps the single fix queued, so stop is what gets it flushed.
        link(org.json.JSONObject().put("upload_batch", 50))
        call("start")
        val service = runStartedService()
        host.fix(service, 52.0, 4.0)
        await("the point to be queued") { Core.queue.pointCount() == 1 }

        call("stop")
        host.idle()
        assertFalse(TrackingService.isAlive())
        assertEquals("stopped", status()["state"])
        assertFalse(Core.session.desiredRunning)
        val flush = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("roam-flush").get().single()
        // The flush work waits on constraints; the test driver marks them met so it runs.
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(flush.id)
        await("the queued point to reach the server") { received { points.size } == 1 }
    }

    @Test
    fun statusStreamFollowsTheState() {
        val states = ArrayList<Any?>()
        // The stream sends a status before anything is linked, so the first state is stopped.
        host.listen { states.add((it as Map<*, *>)["state"]) }
        await("the first status") { states.isNotEmpty() }
        assertEquals("stopped", states.last())
        server.shouldRun = null
        link()
        call("start")
        runStartedService()
        await("a running status") { states.last() == "running" }
        assertEquals("running", status()["state"])
    }

    @Test
    fun logoutForgetsTheSession() {
        link()
        runStartedService()
        // Logout stops the service, empties the event queue and drops the stored session.
        call("logout")
        host.idle()
        val status = status()
        assertEquals("stopped", status["state"])
        assertEquals(0, status["events_queued"])
        assertFalse(Core.session.hasSession)
        assertFalse(TrackingService.isAlive())
    }

    @Test
    fun appResumedRestartsWantedTrackingAndPausedHoldsBackgroundStarts() {
        server.shouldRun = null
        link()
        call("start")
        // Drops the start made by call("start"), so startedReason reads the one appResumed makes.
        shadowOf(app).clearStartedServices()
        call("appResumed")
        assertEquals(Tracking.REASON_APP_RESUME, startedReason())

        // Paused and without background location, a start waits for the worker to open the app.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Paused means Core.appVisible is false, and without background location a start is then
        // refused.
        call("appPaused")
        assertFalse(Core.appVisible)
        assertEquals(false, call("start"))
        assertEquals("background_location_missing", status()["last_error"])
    }

    @Test
    fun deviceAnswers() {
        assertEquals(35, (call("deviceInfo") as Map<*, *>)["sdk_int"])
        val permissions = call("permissionStatus") as Map<*, *>
        assertEquals(true, permissions["location"])
        assertEquals(true, permissions["background_location"])
        assertTrue((call("oemInstructions") as String).startsWith("Android:"))
    }

    @Test
    fun currentLocationAnswersTheServiceFix() {
        link()
        val args = mapOf("max_age_ms" to 60_000, "max_accuracy_m" to 20.0, "timeout_ms" to 1_000)
        // No fix yet, and Play services has none to give here.
        assertNull(call("currentLocation", args))
        val service = runStartedService()
        host.fix(service, 51.5, -0.12, accuracy = 8f)
        await("the fix") { Core.stats.lastFix != null }
        val location = call("currentLocation", args) as Map<*, *>
        assertEquals(51.5, location["lat"])
        assertEquals("service", location["source"])

        // host.call, unlike call, returns an error answer instead of failing the test.
        assertEquals("bad_args", host.call("currentLocation", mapOf("max_age_ms" to 1)).error)
        assertEquals("notImplemented", host.call("fly").error)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without location permission the answer is null even though a fix is held.
        assertNull(call("currentLocation", args))
    }

    @Test
    fun attachDownloadsHandsDownloadsToDownloadManager() {
        val webView = WebView(app)
        // attachDownloads finds the WebView by the id it was registered under; id 4 was never
        // registered, so it answers bad_args.
        WebViewFlutterAndroidExternalApi.register(host.engine, 3, webView)
        assertEquals(true, call("attachDownloads", mapOf("webview_id" to 3)))
        assertEquals("bad_args", host.call("attachDownloads", mapOf("webview_id" to 4)).error)

        // A download started in the WebView becomes one DownloadManager request.
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://example.test/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10,
        )
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
    }
}
