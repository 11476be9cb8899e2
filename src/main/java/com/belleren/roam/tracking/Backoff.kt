package com.belleren.roam.tracking

/**
 * Exponential backoff with jitter.
 *
 * The mutators are @Synchronized; reads of the @Volatile fields stay free.
 */
class Backoff(
    private val baseMs: Long = 15_000L,
    private val maxMs: Long = 15 * 60_000L,
    private val random: () -> Double = Math::random
) {
    @Volatile
    var failures: Int = 0
        private set

    @Volatile
    var nextAttemptAtMs: Long = 0L
        private set

    /**
     * The delay after [failureCount] consecutive failures: exponential growth
     * capped at [maxMs], then scaled by a uniform jitter factor in
     * [0.8, 1.2].
     */
    fun delayFor(failureCount: Int): Long {
        if (failureCount <= 0) return 0
        // Capping the exponent at 20 keeps the shift from overflowing Long for large failure
        // counts; maxMs caps the result long before that.
        val exponent = (failureCount - 1).coerceAtMost(20) // guard shift overflow
        // With the defaults, failure 3 gives 15000 shl 2 = 60000 ms, and failure 7 reaches 960000,
        // capped to 900000.
        val exponential = (baseMs shl exponent).coerceAtMost(maxMs)
        val jitter = 0.8 + random() * 0.4
        // The final clamp keeps jitter from pushing the delay above maxMs or down to zero.
        return (exponential * jitter).toLong().coerceIn(1L, maxMs)
    }

    /** Records one more consecutive failure and schedules the next attempt. */
    @Synchronized
    fun onFailure(nowMs: Long): Long {
        // This increment and the schedule below run under the lock, so concurrent failures each
        // count and see a matching nextAttemptAtMs.
        failures += 1
        val delay = delayFor(failures)
        nextAttemptAtMs = nowMs + delay
        return delay
    }

    /** An attempt is only eligible once its scheduled backoff elapsed. */
    fun canAttempt(nowMs: Long): Boolean = nowMs >= nextAttemptAtMs

    /** Clears all backoff state. */
    @Synchronized
    fun reset() {
        failures = 0
        nextAttemptAtMs = 0L
    }
}
