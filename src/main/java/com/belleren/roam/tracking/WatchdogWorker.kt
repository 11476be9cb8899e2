package com.belleren.roam.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belleren.roam.core.Core
import com.belleren.roam.core.WebSessionLink

/**
 * The WorkManager backstop that [Watchdog] enqueues: a flush-only run uploads the queue; a check
 * restarts a service that should be running, asks the server for duty when it still isn't, then
 * flushes. Without a session there is nothing to do.
 */
class WatchdogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // The process may have been started for this work alone, without the plug-in attaching, so
        // Core is set up here.
        Core.init(app)
        if (!Core.session.hasSession) return Result.success()
        if (!inputData.getBoolean(Watchdog.KEY_FLUSH_ONLY, false)) {
            HealthMonitor.check(app, "watchdog")
            Tracking.ensureRunning(app, Tracking.REASON_WATCHDOG)
            // Duty is refreshed from the server only when the service is still not alive after
            // ensureRunning.
            if (!TrackingService.isAlive()) WebSessionLink.refreshDuty(app)
        }
        // Retry only on FAILED, so WorkManager backs off and runs the flush again later.
        return if (Uploader.flush() == FlushOutcome.FAILED) Result.retry() else Result.success()
    }
}
