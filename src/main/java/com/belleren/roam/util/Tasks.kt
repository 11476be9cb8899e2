package com.belleren.roam.util

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The task's result, or null when it fails or is cancelled. */
suspend fun <T> Task<T>.awaitOrNull(): T? {
    // A task that has already completed answers without suspending.
    if (isComplete) return if (isSuccessful) result else null
    // Cancelling the coroutine does not cancel the task; a late resume on the cancelled
    // continuation is ignored.
    return suspendCancellableCoroutine { cont ->
        // Completed on the thread that finishes the task, so a blocked main thread can't stall it.
        addOnCompleteListener({ it.run() }) { task -> cont.resume(if (task.isSuccessful) task.result else null) }
    }
}
