package com.belleren.roam

import android.app.NotificationManager
import android.location.Location
import androidx.core.content.edit
import com.belleren.roam.core.Core
import com.belleren.roam.tracking.Notifications
import com.belleren.roam.tracking.TrackingService
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The tracking service that Android runs. */
class TrackingServiceTest : RoamTestBase() {
    @Test
    fun fixIsQueuedAndUploadedWithTheEvents() {
        link()
        val service = runStartedService()
        host.fix(service, 52.25, 4.75, accuracy = 12f)
        await("the point upload") { received { points.size } == 1 }
        val point = received { points.values.single() }
        assertEquals(52.25, point.getDouble("lat"), 0.0)
        assertEquals(12.0, point.getDouble("accuracy_m"), 0.0)
        assertEquals("gps", point.getString("provider"))
        await("the queue to empty") { Core.queue.pointCount() == 0 && Core.queue.eventCount() == 0 }
        // The service_started event is uploaded along with the point.
        assertTrue("service_started" in received { events.values.map { it.getString("type") } })
    }

    @Test
    fun aFixDeliveredInTwoOverlappingBatchesIsQueuedOnce() {
        link()
        val service = runStartedService()
        // Waits until the start event has been uploaded, so later uploads carry only points.
        await("the first tick") { Core.queue.eventCount() == 0 && "service_started" in eventTypes() }
        Thread.sleep(200)
        val now = System.currentTimeMillis()
        val (a, b, c) = (1..3).map { i ->
            Location("gps").apply { latitude = 50.0 + i; longitude = 4.0; accuracy = 5f; time = now - 4000 + i * 1000 }
        }
        // While the test holds the server's lock, every request waits, so b is delivered a second
        // time before the first batch finishes.
        synchronized(server) {
            // The server holds the upload that follows a, while b of the first batch waits.
            host.fixes(service, listOf(a, b))
            await("a") { Core.stats.pointsToday(now) == 1 }
            Thread.sleep(100)
            host.fixes(service, listOf(b, c))
            Thread.sleep(300)
        }
        await("the queue to empty") { received { points.size } >= 3 && Core.queue.pointCount() == 0 }
        Thread.sleep(300)
        // b arrived twice but is counted once.
        assertEquals(3, Core.stats.pointsToday(System.currentTimeMillis()))
        assertEquals(listOf(51.0, 52.0, 53.0), received { points.values.map { it.getDouble("lat") }.sorted() })
    }

    @Test
    fun aRejectedPointIsSplitOutOfItsBatch() {
        server.maxAccuracyM = 100.0
        link(JSONObject().put("upload_batch", 3))
        val service = runStartedService()
        // The 500 m fix is over maxAccuracyM, so a batch holding it gets 422. 52 and 54 still
        // arrive, and it takes more than two point requests.
        for ((i, accuracy) in listOf(5f, 500f, 5f).withIndex()) {
            host.fix(service, 52.0 + i, 4.0, accuracy = accuracy)
            await("fix $i") { Core.stats.pointsToday(System.currentTimeMillis()) == i + 1 }
            // The pause gives each fix a distinct time.
            Thread.sleep(2)
        }
        await("the queue to empty") { Core.queue.pointCount() == 0 }
        assertEquals(setOf(52.0, 54.0), received { points.values.map { it.getDouble("lat") }.toSet() })
        assertTrue(received { requests.count { it.endsWith("tracking/points") } } > 2)
    }

    @Test
    fun autoStopEndsAShiftThatCrossedTheCutoff() {
        val now = Instant.now()
        // The cutoff is one hour ago in UTC.
        val cutoff = now.minusSeconds(3600).atZone(ZoneOffset.UTC).toLocalTime()
        server.shouldRun = null
        link(JSONObject().put("auto_stop_at", "%02d:%02d".format(cutoff.hour, cutoff.minute)).put("timezone", "UTC"))
        call("start")
        // The shift started two hours ago.
        app.getSharedPreferences("roam_session", 0).edit(commit = true) {
            putLong("desired_since_ms", now.toEpochMilli() - 2 * 3600_000L)
        }
        runStartedService()
        // shutdown() marks the service stopping before it queues service_stopped.
        await("auto stop") { !Core.session.desiredRunning && !TrackingService.isAlive() && "service_stopped" in eventTypes() }
    }

    @Test
    fun heartbeatFetchesANewConfig() {
        link()
        server.config = JSONObject().put("moving_interval_s", 5)
        // The heartbeat now reports config_version 2, which leads the service to fetch the new
        // config.
        server.configVersion = "2"
        runStartedService()
        await("the new config") { Core.session.configVersion == "2" }
        assertEquals(5, Core.session.trackingConfig.movingIntervalS)
    }

    @Test
    fun stopButtonStopsTracking() {
        server.shouldRun = null
        link()
        call("start")
        runStartedService()
        val nm = app.getSystemService(NotificationManager::class.java)
        val stop = shadowOf(nm).getNotification(Notifications.ID_TRACKING).actions.single { it.title == "Stop" }
        // Clears earlier starts, so nextStartedService gives the intent that the Stop action
        // sends.
        shadowOf(app).clearStartedServices()
        stop.actionIntent.send()
        host.deliver(shadowOf(app).nextStartedService)
        assertFalse(TrackingService.isAlive())
        assertFalse(Core.session.desiredRunning)
        assertEquals(null, shadowOf(nm).getNotification(Notifications.ID_TRACKING))
    }
}
