package com.belleren.roam.channel

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belleren.roam.tracking.Tracking
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.Executors

/** Pushes tracking status to the live `EventChannel` on state changes. */
internal object StatusHub {
    private val main = Handler(Looper.getMainLooper())
    // Tracking.status() runs on a single order-preserving daemon worker instead of the caller's
    // thread; results are posted back to main.
    private val worker =
        Executors.newSingleThreadExecutor { r -> Thread(r, "roam-status").apply { isDaemon = true } }

    @Volatile
    private var sink: EventChannel.EventSink? = null

    fun attach(eventSink: EventChannel.EventSink) {
        sink = eventSink
        emit()
    }

    fun detach() {
        sink = null
    }

    /** Emit the current status — safe to call from any thread. */
    fun emit() {
        if (sink == null) return
        worker.execute {
            val status =
                try {
                    Tracking.status()
                } catch (e: Exception) {
                    Log.w("RoamStatus", "status failed", e)
                    return@execute
                }
            main.post { runCatching { sink?.success(status) } }
        }
    }
}
