package com.belleren.roam.tracking

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Durable on-device queue for everything the tracker collects: location
 * samples ([TrackPoint]) and lifecycle events ([TrackEvent]).
 *
 * Points and events live in separate tables and are removed explicitly via
 * [deletePoints]/[deleteEvents]. Each row carries a unique `clientId`, so
 * queuing the same point or event twice is a no-op.
 *
 * [trim] bounds on-device storage: 7 days or 15,000 points / 5,000 events
 * (whichever is tighter). When the point cap is exceeded, the rows to drop
 * are chosen by [QueueTrimmer.victims]. [trim] synchronizes on the instance
 * to make its count-then-delete decision atomic within this process.
 */
internal class TrackingQueue(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_id TEXT NOT NULL UNIQUE,
                recorded_at_ms INTEGER NOT NULL,
                recorded_at TEXT NOT NULL,
                lat REAL NOT NULL,
                lng REAL NOT NULL,
                accuracy_m REAL,
                speed_mps REAL,
                bearing REAL,
                altitude REAL,
                activity TEXT,
                battery_pct INTEGER,
                is_charging INTEGER,
                is_mock INTEGER NOT NULL DEFAULT 0,
                provider TEXT
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX points_recorded ON points (recorded_at_ms)")
        db.execSQL(
            """
            CREATE TABLE events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_id TEXT NOT NULL UNIQUE,
                type TEXT NOT NULL,
                occurred_at_ms INTEGER NOT NULL,
                occurred_at TEXT NOT NULL,
                meta TEXT
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX events_occurred ON events (occurred_at_ms)")
    }

    /**
     * With DB_VERSION 1 this never runs. Any schema change needs a version bump plus a migration
     * here, or existing installs keep the old tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the first schema; nothing to migrate yet.
    }

    // ---- Points ----

    fun addPoint(p: TrackPoint) {
        val cv = ContentValues().apply {
            put("client_id", p.clientId)
            put("recorded_at_ms", p.recordedAtMs)
            put("recorded_at", p.recordedAt)
            put("lat", p.lat)
            put("lng", p.lng)
            put("accuracy_m", p.accuracyM)
            put("speed_mps", p.speedMps)
            put("bearing", p.bearing)
            put("altitude", p.altitude)
            put("activity", p.activity)
            put("battery_pct", p.batteryPct)
            // Three states are kept: null stays NULL, so an unknown charging state is distinct
            // from "not charging" when read back in toPoint.
            put("is_charging", if (p.isCharging == null) null else if (p.isCharging) 1 else 0)
            put("is_mock", if (p.isMock) 1 else 0)
            put("provider", p.provider)
        }
        // CONFLICT_IGNORE: a clientId is unique, so a retry of an
        // already-queued point is silently dropped rather than erroring.
        writableDatabase.insertWithOnConflict("points", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun nextPoints(limit: Int): List<TrackPoint> {
        val out = mutableListOf<TrackPoint>()
        // Oldest first by recorded time, with id as tiebreaker, gives a stable order even for
        // equal timestamps. The same order is used by nextEvents.
        readableDatabase.query(
            "points", null, null, null, null, null,
            "recorded_at_ms ASC, id ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) { out.add(toPoint(c)) }
        }
        return out
    }

    fun deletePoints(ids: Collection<Long>) = deleteIds("points", ids)

    /**
     * queryNumEntries returns a Long. The Int conversion is fine while the table stays far below
     * Int.MAX_VALUE rows, which trim's caps ensure.
     */
    fun pointCount(): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, "points").toInt()

    // ---- Events ----

    fun addEvent(e: TrackEvent) {
        val cv = ContentValues().apply {
            put("client_id", e.clientId)
            put("type", e.type)
            put("occurred_at_ms", e.occurredAtMs)
            put("occurred_at", e.occurredAt)
            put("meta", e.meta)
        }
        writableDatabase.insertWithOnConflict("events", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun nextEvents(limit: Int): List<TrackEvent> {
        val out = mutableListOf<TrackEvent>()
        readableDatabase.query(
            "events", null, null, null, null, null,
            "occurred_at_ms ASC, id ASC", limit.toString()
        ).use { c ->
            while (c.moveToNext()) { out.add(toEvent(c)) }
        }
        return out
    }

    fun deleteEvents(ids: Collection<Long>) = deleteIds("events", ids)

    fun eventCount(): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, "events").toInt()

    // ---- Maintenance ----

    /**
     * Bound on-device storage: drop anything older than [maxAgeMs] first;
     * then, if [maxPoints] is still exceeded, drop roughly a 5% cushion
     * *below* the cap (not the bare minimum needed to get back under it)
     * in one go. Events beyond [MAX_EVENTS] are dropped oldest-first.
     */
    @Synchronized
    fun trim(
        nowMs: Long,
        maxAgeMs: Long = MAX_AGE_MS,
        // Defaults to the class constant, but can be overridden.
        maxPoints: Int = MAX_POINTS,
        lowAccuracyM: Double = 50.0
    ) {
        val db = writableDatabase
        val cutoff = nowMs - maxAgeMs
        // Strict less-than: a point stamped exactly at the cutoff survives. The cutoff uses the
        // caller's nowMs, so a wrong clock can drop everything or nothing.
        db.delete("points", "recorded_at_ms < ?", arrayOf(cutoff.toString()))
        db.delete("events", "occurred_at_ms < ?", arrayOf(cutoff.toString()))
        // Runs after the age cutoff, so rows that were already old never count against the cap and
        // are never scanned here.
        if (pointCount() > maxPoints) {
            // Reads id, time and accuracy for every remaining point into memory, not just the
            // excess. Cost grows with queue size, which the cap keeps bounded.
            val metas = db.query(
                "points", arrayOf("id", "recorded_at_ms", "accuracy_m"),
                null, null, null, null, null
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        add(
                            QueuedPointMeta(
                                id = c.getLong(0),
                                recordedAtMs = c.getLong(1),
                                accuracyM = if (c.isNull(2)) null else c.getDouble(2)
                            )
                        )
                    }
                }
            }
            // Keep-count is 95% of the cap, so an over-cap queue drops below it in one pass; with
            // maxPoints 15,000 the target is 14,250. Which ids go is up to QueueTrimmer.victims.
            val ids = QueueTrimmer.victims(metas, (maxPoints * 0.95).toInt(), lowAccuracyM)
            deletePoints(ids)
        }
        val events = eventCount()
        if (events > MAX_EVENTS) {
            // Unlike points, events are cut to exactly MAX_EVENTS with no cushion. The ids
            // ordering breaks ties between events that share a timestamp.
            val excess = events - MAX_EVENTS
            db.execSQL(
                "DELETE FROM events WHERE id IN " +
                    "(SELECT id FROM events ORDER BY occurred_at_ms ASC, id ASC LIMIT ?)",
                arrayOf<Any>(excess)
            )
        }
    }

    /**
     * Not synchronized and not in a transaction: a reader between the two deletes can see points
     * gone but events still present.
     */
    fun clear() {
        val db = writableDatabase
        db.delete("points", null, null)
        db.delete("events", null, null)
    }

    // ---- Helpers ----

    private fun deleteIds(table: String, ids: Collection<Long>) {
        // Returns before opening a transaction, so an empty id list does no database work.
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Delete in chunks of 500 ids within a single transaction.
            ids.chunked(500).forEach { chunk ->
                val inList = chunk.joinToString(",")
                db.delete(table, "id IN ($inList)", null)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun str(c: Cursor, col: String): String? {
        val i = c.getColumnIndexOrThrow(col)
        return if (c.isNull(i)) null else c.getString(i)
    }

    private fun dbl(c: Cursor, col: String): Double? {
        val i = c.getColumnIndexOrThrow(col)
        return if (c.isNull(i)) null else c.getDouble(i)
    }

    /**
     * The non-null asserts rely on the NOT NULL schema columns. A row that lacks one would throw
     * here.
     */
    private fun toPoint(c: Cursor) = TrackPoint(
        clientId = str(c, "client_id")!!,
        recordedAtMs = c.getLong(c.getColumnIndexOrThrow("recorded_at_ms")),
        recordedAt = str(c, "recorded_at")!!,
        lat = c.getDouble(c.getColumnIndexOrThrow("lat")),
        lng = c.getDouble(c.getColumnIndexOrThrow("lng")),
        accuracyM = dbl(c, "accuracy_m"),
        speedMps = dbl(c, "speed_mps"),
        bearing = dbl(c, "bearing"),
        altitude = dbl(c, "altitude"),
        activity = str(c, "activity"),
        batteryPct = c.getColumnIndexOrThrow("battery_pct").let { i ->
            if (c.isNull(i)) null else c.getInt(i)
        },
        isCharging = c.getColumnIndexOrThrow("is_charging").let { i ->
            if (c.isNull(i)) null else c.getInt(i) == 1
        },
        isMock = c.getInt(c.getColumnIndexOrThrow("is_mock")) == 1,
        provider = str(c, "provider"),
        id = c.getLong(c.getColumnIndexOrThrow("id"))
    )

    private fun toEvent(c: Cursor) = TrackEvent(
        clientId = str(c, "client_id")!!,
        type = str(c, "type")!!,
        occurredAtMs = c.getLong(c.getColumnIndexOrThrow("occurred_at_ms")),
        occurredAt = str(c, "occurred_at")!!,
        meta = str(c, "meta"),
        id = c.getLong(c.getColumnIndexOrThrow("id"))
    )

    companion object {
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000 // 7 days
        const val MAX_POINTS = 15_000
        const val MAX_EVENTS = 5_000
        private const val DB_NAME = "roam_tracking.db"
        private const val DB_VERSION = 1
    }
}
