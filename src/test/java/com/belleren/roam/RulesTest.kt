package com.belleren.roam

import com.belleren.roam.core.SessionStore
import com.belleren.roam.core.TrackingConfig
import com.belleren.roam.tracking.Payloads
import com.belleren.roam.tracking.QueueTrimmer
import com.belleren.roam.tracking.QueuedPointMeta
import com.belleren.roam.tracking.TrackPoint
import com.belleren.roam.tracking.TrackingQueue
import com.belleren.roam.util.Times
import com.belleren.roam.util.awaitOrNull
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that tracking rests on: the stored session, queue trimming, payloads and times. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The client id combines id and time, so points that differ only in time still get distinct
     * ids.
     */
    private fun point(id: Long = 0, lat: Double = 1.0, lng: Double = 2.0, atMs: Long = 1_000L, accuracy: Double? = 5.0) =
        TrackPoint("p$id-$atMs", atMs, Times.iso(atMs), lat, lng, accuracyM = accuracy, id = id)

    @Test
    fun sessionStoreKeepsWhatTheLinkStored() {
        val config = JSONObject().put("upload_batch", 7).put("auto_stop_at", "18:00").put("config_version", "v3")
        SessionStore(app).save("https://bde.test", "tok", "dev", 12, config)

        val reread = SessionStore(app)
        assertEquals("https://bde.test", reread.auth()!!.baseUrl)
        assertEquals("tok", reread.auth()!!.token)
        assertEquals("dev", reread.auth()!!.deviceId)
        assertEquals(12L, reread.appVersionCode)
        assertEquals("v3", reread.configVersion)
        assertEquals(7, reread.trackingConfig.uploadBatch)
        assertEquals("18:00", reread.trackingConfig.autoStopAt)

        reread.clear()
        assertFalse(SessionStore(app).hasSession)
        assertNull(SessionStore(app).auth())
    }

    @Test
    fun configWithMissingOrNullKeysKeepsDefaults() {
        // A blank timezone keeps the default too, like null values.
        val config = TrackingConfig.from(JSONObject().put("upload_batch", JSONObject.NULL).put("auto_stop_at", JSONObject.NULL).put("timezone", " "))
        assertEquals(TrackingConfig(), config)
        assertNull(TrackingConfig.str(JSONObject().put("code", JSONObject.NULL), "code"))
    }

    @Test
    fun dutyKeepsTheShiftStartUntilItEnds() {
        val session = SessionStore(app)
        session.setDesired(true)
        val since = session.desiredSinceMs
        assertTrue(since > 0)
        // The pause makes a reset start time differ from since.
        Thread.sleep(5)
        session.setDesired(true)
        // A repeated setDesired(true) keeps the first start time; false resets it to 0.
        assertEquals(since, session.desiredSinceMs)
        session.setDesired(false)
        assertEquals(0L, session.desiredSinceMs)
    }

    @Test
    fun trimmerDropsInaccurateThenOldestPoints() {
        val metas = listOf(
            QueuedPointMeta(1, 100, 5.0),
            QueuedPointMeta(2, 200, 80.0),
            QueuedPointMeta(3, 300, null),
            QueuedPointMeta(4, 400, 5.0),
            QueuedPointMeta(5, 50, 5.0),
        )
        // Keeping 2 of 5: point 2 (80 m, over 50) and point 3 (no accuracy) go first, then the
        // oldest by time, point 5 at 50. Points 1 and 4 are left.
        assertEquals(listOf(2L, 3L, 5L), QueueTrimmer.victims(metas, keep = 2, lowAccuracyM = 50.0))
        assertEquals(emptyList<Long>(), QueueTrimmer.victims(metas, keep = 5, lowAccuracyM = 50.0))

        val queue = TrackingQueue(app)
        val now = System.currentTimeMillis()
        // Older than MAX_AGE_MS, this point goes whatever its accuracy.
        queue.addPoint(point(atMs = now - TrackingQueue.MAX_AGE_MS - 1))
        (1..20).forEach { queue.addPoint(point(atMs = now - it * 1000L, accuracy = if (it == 1) 500.0 else 5.0)) }
        queue.trim(now, maxPoints = 10, lowAccuracyM = 50.0)
        val kept = queue.nextPoints(100).map { it.recordedAtMs }
        // Kept are the points 2 to 10 s old, oldest first. The stale point, the 1 s one at 500 m
        // and those 11 to 20 s old are dropped.
        assertEquals((2..10).map { now - it * 1000L }.sorted(), kept)
        queue.close()
    }

    @Test
    fun validPointsAreWhatTheServerAccepts() {
        val now = 10_000_000L
        // 90 and -180 sit on the bounds and are accepted.
        assertTrue(Payloads.isValid(point(lat = 90.0, lng = -180.0, atMs = now), now))
        assertFalse(Payloads.isValid(point(lat = 90.5), now))
        assertFalse(Payloads.isValid(point(lng = Double.NaN), now))
        assertFalse(Payloads.isValid(point(atMs = 0), now))
        // Both a time of 0 and one two days ahead are refused.
        assertFalse(Payloads.isValid(point(atMs = now + 2 * 86_400_000L), now))
    }

    @Test
    fun pointsBodyCarriesEveryField() {
        val p = TrackPoint("c1", 1_700_000_000_000, Times.iso(1_700_000_000_000), 52.1, 4.2, 7.5, 1.5, 90.0, 3.0, "walking", 55, null, true, "gps", id = 9)
        val json = Payloads.points(listOf(p)).getJSONArray("points").getJSONObject(0)
        assertEquals("c1", json.getString("client_id"))
        assertEquals("2023-11-14T22:13:20Z", json.getString("recorded_at"))
        assertEquals(52.1, json.getDouble("lat"), 0.0)
        assertEquals(7.5, json.getDouble("accuracy_m"), 0.0)
        assertEquals("walking", json.getString("activity"))
        assertEquals(55, json.getInt("battery_pct"))
        // A null is_charging is sent as JSON null, not left out.
        assertTrue(json.isNull("is_charging"))
        assertTrue(json.getBoolean("is_mock"))
        // The local row id is never sent.
        assertFalse(json.has("id"))
        val event = Payloads.events(listOf(com.belleren.roam.tracking.TrackEvent("e1", "boot", 1L, "x", "{\"a\":1}")))
        // The meta string is sent as a parsed JSON object.
        assertEquals(1, event.getJSONArray("events").getJSONObject(0).getJSONObject("meta").getInt("a"))
    }

    @Test
    fun zonesAndTasksFallBack() {
        // An unknown zone falls back to the system zone instead of throwing.
        assertEquals(ZoneId.systemDefault(), Times.zoneOrDefault("Mars/Olympus"))
        assertEquals(ZoneId.of("Europe/Amsterdam"), Times.zoneOrDefault("Europe/Amsterdam"))
        runBlocking {
            val pending = TaskCompletionSource<String>()
            // The task fails after 20 ms; awaitOrNull turns the failure into null.
            Thread { Thread.sleep(20); pending.setException(IllegalStateException("no fix")) }.start()
            assertNull(pending.task.awaitOrNull())
            assertEquals("fix", Tasks.forResult("fix").awaitOrNull())
        }
    }
}
