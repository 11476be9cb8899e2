package com.belleren.roam

import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import android.os.Looper
import android.net.ConnectivityManager
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.belleren.roam.core.Core
import com.belleren.roam.tracking.ActivityTransitions
import com.belleren.roam.tracking.Notifications
import com.belleren.roam.tracking.TrackPoint
import com.belleren.roam.tracking.TrackingService
import com.belleren.roam.tracking.Watchdog
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What Android starts on its own, and the server's 401 and 426. */
class AndroidEntryTest : RoamTestBase() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Consumes the start it reads, so each call sees the next start request.
     */
    private fun awaitStartedReason(): String? {
        await("a service start") { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService.getStringExtra(TrackingService.EXTRA_REASON)
    }

    /** Links with duty on but no service running yet, as after a process death. */
    private fun onDuty() {
        server.shouldRun = null
        link()
        call("start")
        // Drops the start that "start" requested, leaving duty on with no service, as after a
        // process death.
        shadowOf(app).clearStartedServices()
    }

    @Test
    fun bootReceiverRearmsTrackingAndRecordsShutdownAndUpdates() {
        onDuty()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("boot", awaitStartedReason())
        await("the boot event") { "boot" in eventTypes() }

        // Set true first, so the shutdown handler turning it false is observable.
        Core.stats.serviceAlive = true
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        await("the shutdown event") { "shutdown" in eventTypes() }
        assertFalse(Core.stats.serviceAlive)

        // Set first, so clearing it on the package replace is observable.
        Core.stats.updateRequired = true
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("package_replaced", awaitStartedReason())
        assertTrue("app_updated" in eventTypes())
        assertFalse(Core.stats.updateRequired)
    }

    @Test
    fun activityTransitionSwitchesTheServiceProfile() {
        link()
        val service = runStartedService()
        // The fields and their enum type are private, so they are set by reflection and the
        // constants are matched by name.
        val profile = TrackingService::class.java.getDeclaredField("profile").apply { isAccessible = true }
        val requested = TrackingService::class.java.getDeclaredField("requestedProfile").apply { isAccessible = true }
        val still = profile.type.enumConstants.single { it.toString() == "STILL" }
        profile.set(service, still)
        // Both are STILL, so a switch to MOVING can only come from the broadcast.
        requested.set(service, still)

        val intent = Intent(ActivityTransitions.ACTION).setClass(app, com.belleren.roam.tracking.ActivityTransitionReceiver::class.java)
        // Stamped with the current elapsed realtime, so the event is current.
        val event = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())
        // ActivityTransitionResult reads the result from this extra, as Play services would
        // deliver it.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(listOf(event)), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
        )
        // The intent names the receiver class explicitly.
        app.sendBroadcast(intent)
        await("the moving profile") { profile.get(service).toString() == "MOVING" }
        assertEquals("in_vehicle", Core.stats.currentActivity)
    }

    @Test
    fun healthChangesRaiseEventsAndAlerts() {
        link()
        val service = runStartedService()
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        await("gps_off") { "gps_off" in eventTypes() && notifications.getNotification(Notifications.ID_GPS_OFF) != null }
        location.setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        await("gps_on") { "gps_on" in eventTypes() && notifications.getNotification(Notifications.ID_GPS_OFF) == null }

        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            // Low capacity and not charging are both set before the broadcast, since the receiver
            // reads them when it runs.
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 4)
            setIsCharging(false)
        }
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        await("battery_critical") { "battery_critical" in eventTypes() && notifications.getNotification(Notifications.ID_BATTERY_CRITICAL) != null }

        // A mock fix raises the mock alert.
        host.fix(service, 40.0, -3.0, mock = true)
        await("mock_location") { "mock_location" in eventTypes() && notifications.getNotification(Notifications.ID_MOCK_LOCATION) != null }
        // Stopping cancels the alerts, so the mock alert must be gone.
        call("stop")
        assertNull(notifications.getNotification(Notifications.ID_MOCK_LOCATION))
    }

    @Test
    fun networkAndClockChangesAreRecorded() {
        link()
        runStartedService()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(cm)
        val network = cm.activeNetwork!!
        val info = cm.activeNetworkInfo
        // The network is dropped both in the active network info and through the callbacks, so
        // queries and callbacks agree.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        // A loss counts once it has lasted the 20 s debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        await("network_lost") { "network_lost" in eventTypes() }
        // The saved info is restored before onAvailable, so the network reads as back when the
        // callback fires.
        connectivity.setActiveNetworkInfo(info)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        await("network_restored") { "network_restored" in eventTypes() }

        // The clock jumps 5 minutes ahead of the time-change broadcast.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        await("time_changed") { "time_changed" in eventTypes() }
    }

    @Test
    fun watchdogRestartsAKilledService() {
        onDuty()
        // Marked alive with no service running, which is the case the watchdog reports as
        // service_killed.
        Core.stats.serviceAlive = true
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("roam-watchdog").get().single()
        // Runs the periodic watchdog now instead of waiting for its period.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(periodic.id)
        assertEquals("watchdog", awaitStartedReason())
        // The watchdog start is delivered to a new service, which then records the kill.
        host.deliver(Intent(app, TrackingService::class.java).putExtra(TrackingService.EXTRA_REASON, "watchdog"))
        await("service_killed") { "service_killed" in eventTypes() }
    }

    @Test
    fun flushWorkUploadsAndRetriesWhenTheServerFails() {
        server.shouldRun = null
        link()
        val wm = WorkManager.getInstance(app)
        fun flush(): WorkInfo {
            Watchdog.enqueueFlush(app)
            val id = wm.getWorkInfosForUniqueWork("roam-flush").get().single().id
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
            // Done once the work has finished, or has been re-enqueued after an attempt, which is
            // the retry case.
            await("the flush to run") { wm.getWorkInfoById(id).get()!!.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
            return wm.getWorkInfoById(id).get()!!
        }
        fun queue(lat: Double) = Core.queue.addPoint(
            TrackPoint(UUID.randomUUID().toString(), System.currentTimeMillis(), com.belleren.roam.util.Times.iso(System.currentTimeMillis()), lat, 4.0),
        )

        queue(10.0)
        assertEquals(WorkInfo.State.SUCCEEDED, flush().state)
        // The first flush uploads its one point.
        assertEquals(1, received { points.size })

        queue(11.0)
        // The server fails the next request, so this flush's upload fails.
        server.failNext = 1
        val retried = flush()
        // ENQUEUED after a run means the worker asked for a retry. The point stays queued and the
        // server still holds one.
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, received { points.size })
        assertEquals(1, Core.queue.pointCount())
    }

    @Test
    fun serverRevocationWipesTheSession() {
        link()
        runStartedService()
        server.revoke(Core.session.token!!)
        call("refreshDuty")
        // Runs the revocation handling that refreshDuty posted to the main thread.
        host.idle()
        assertEquals("session_revoked", (call("status") as Map<*, *>)["state"])
        assertFalse(Core.session.hasSession)
        assertFalse(TrackingService.isAlive())
        assertNotNull(notifications.getNotification(Notifications.ID_SESSION_REVOKED))
    }

    @Test
    fun anOldAppIsMarkedUpdateRequired() {
        link()
        // The server's minimum version is raised, so the next refresh reports update_required.
        server.minVersionCode = 5
        assertEquals("update_required", (call("refreshDuty") as Map<*, *>)["state"])
    }
}
