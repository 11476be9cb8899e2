/*
 * Registers enter transitions for five activity types with the Play services Activity Recognition
 * client and has them delivered as a broadcast to ActivityTransitionReceiver. register and
 * unregister both build their PendingIntent through pendingIntent, so removal targets the same
 * registration. label turns a reported activity type into the string the receiver stores.
 */
package com.belleren.roam.tracking

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.belleren.roam.device.DeviceInfo

/**
 * Activity Recognition Transition API: the OS delivers a broadcast to a
 * PendingIntent when the user enters one of the watched activities.
 */
object ActivityTransitions {
    const val ACTION = "com.belleren.roam.ACTIVITY_TRANSITION"
    /**
     * Together with the receiver component and ACTION, this code identifies the PendingIntent, so
     * register and unregister must keep using it.
     */
    private const val REQUEST_CODE = 4101
    private const val TAG = "RoamActivity"

    private val TYPES = listOf(
        DetectedActivity.STILL,
        DetectedActivity.WALKING,
        DetectedActivity.RUNNING,
        DetectedActivity.ON_BICYCLE,
        DetectedActivity.IN_VEHICLE,
    )

    /**
     * Requests enter transitions for the watched activities. Returns whether
     * the registration went out.
     */
    fun register(context: Context): Boolean {
        // Returns false without contacting the client when DeviceInfo reports no activity
        // recognition.
        if (!DeviceInfo.hasActivityRecognition(context)) return false
        val transitions = TYPES.map { type ->
            ActivityTransition.Builder()
                .setActivityType(type)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        }
        return try {
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(
                    ActivityTransitionRequest(transitions),
                    pendingIntent(context),
                )
                .addOnFailureListener { Log.w(TAG, "transition updates refused", it) }
            // True only means the request was submitted; a later refusal is just logged by the
            // failure listener and does not change this result.
            true
        } catch (e: Exception) {
            Log.w(TAG, "transition updates failed", e)
            false
        }
    }

    fun unregister(context: Context) {
        // Exceptions from the client are swallowed, so unregistering when nothing was registered
        // is harmless.
        try {
            ActivityRecognition.getClient(context)
                .removeActivityTransitionUpdates(pendingIntent(context))
        } catch (_: Exception) {
            // failures to remove are ignored.
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ActivityTransitionReceiver::class.java)
            .setAction(ACTION)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // From Android 12 a mutability flag is required, and Play services writes the
            // transition result into this intent, so it must be mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    /** Maps a DetectedActivity type to its stored label. */
    fun label(type: Int): String = when (type) {
        DetectedActivity.IN_VEHICLE -> "in_vehicle"
        DetectedActivity.ON_BICYCLE -> "on_bicycle"
        // ON_FOOT is not among the registered types but is still labelled "walking" if reported.
        DetectedActivity.WALKING, DetectedActivity.ON_FOOT -> "walking"
        DetectedActivity.RUNNING -> "running"
        DetectedActivity.STILL -> "still"
        else -> "unknown"
    }
}
