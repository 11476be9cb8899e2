/*
 * Keeps WorkManager backstops that all run WatchdogWorker: a periodic job, a flush-only job that
 * waits for network, and a delayed one-shot check. Each one is unique by name. The existing-work
 * policy decides whether a repeated call keeps the pending job or replaces it, and cancel removes
 * all three by name.
 */
package com.belleren.roam.tracking

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/** Schedules/cancels the WorkManager backstops: a 15-minute periodic
 *  watchdog, a network-constrained flush and a delayed check. */
object Watchdog {

    private const val PERIODIC = "roam-watchdog"
    private const val FLUSH = "roam-flush"
    private const val CHECK = "roam-check"
    /**
     * Set to true only on the flush request. The periodic and check requests carry no input data,
     * so the flag is absent for them.
     */
    const val KEY_FLUSH_ONLY = "flush_only"

    fun schedule(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work. When the
        // worker asks to retry, the delay grows linearly in 5-minute steps.
        val periodic = PeriodicWorkRequestBuilder<WatchdogWorker>(15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
    }

    fun enqueueFlush(context: Context) {
        val request = OneTimeWorkRequestBuilder<WatchdogWorker>()
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(Data.Builder().putBoolean(KEY_FLUSH_ONLY, true).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // KEEP lets a pending flush absorb later calls. Retries start at one minute and grow
        // exponentially.
        WorkManager.getInstance(context).enqueueUniqueWork(
            FLUSH, ExistingWorkPolicy.KEEP, request)
    }

    /** Debounced check after a one-minute delay; a new call replaces a
     *  pending one. */
    fun checkSoon(context: Context) {
        val request = OneTimeWorkRequestBuilder<WatchdogWorker>()
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            CHECK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Cancelling a name that has no pending work does nothing.
     */
    fun cancel(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(FLUSH)
        wm.cancelUniqueWork(CHECK)
    }
}
