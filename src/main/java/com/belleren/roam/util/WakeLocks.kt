package com.belleren.roam.util

import android.content.Context
import android.os.PowerManager

object WakeLocks {
    /**
     * Runs [block] under a partial wake lock that is released when it ends or throws, and that the
     * system drops after [timeoutMs] in any case.
     */
    suspend fun <T> hold(context: Context, tag: String, timeoutMs: Long, block: suspend () -> T): T {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "roam:$tag")
        // With a timeout, a block that hangs cannot keep the CPU awake beyond timeoutMs.
        lock.acquire(timeoutMs)
        try {
            return block()
        } finally {
            // The timeout may already have released the lock, and releasing a lock that is not
            // held throws.
            if (lock.isHeld) lock.release()
        }
    }
}
