package com.belleren.roam.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.belleren.roam.core.Core

/**
 * Receives Activity Recognition transitions and records the new activity.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // Only the last enter event in the batch counts, so a burst of transitions records just
        // the newest activity; a batch with no enter events changes nothing.
        val latest = result.transitionEvents
            .lastOrNull { it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER }
            ?: return

        // The receiver can run in a fresh process, so Core is initialised before its stats are
        // written.
        Core.init(context)
        val label = ActivityTransitions.label(latest.activityType)
        Core.stats.currentActivity = label
        // Passes the label on to the service when it is running.
        TrackingService.current?.onActivityEntered(label)
    }
}
