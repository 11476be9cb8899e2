package com.belleren.roam.tracking

/** What [TrackingQueue.trim] reads of each queued point. */
internal data class QueuedPointMeta(val id: Long, val recordedAtMs: Long, val accuracyM: Double?)

internal object QueueTrimmer {
    /**
     * The ids to delete so that [keep] points remain: points worse than [lowAccuracyM] (or without
     * an accuracy) go first, oldest first, then the oldest of the rest.
     */
    fun victims(metas: List<QueuedPointMeta>, keep: Int, lowAccuracyM: Double): List<Long> {
        // A negative keep counts as 0, so every point is returned.
        val excess = metas.size - keep.coerceAtLeast(0)
        if (excess <= 0) return emptyList()
        // false sorts before true, so points above lowAccuracyM or without an accuracy go first.
        // Example: keep 1 of A (80 m, t2) and B (5 m, t1) with a 50 m limit deletes A. The id
        // breaks ties.
        return metas
            .sortedWith(compareBy<QueuedPointMeta>({ it.accuracyM != null && it.accuracyM <= lowAccuracyM }, { it.recordedAtMs }, { it.id }))
            .take(excess)
            .map { it.id }
    }
}
