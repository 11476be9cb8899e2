package com.belleren.roam.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The ongoing tracking notification and the alerts that tell the worker what to do. */
internal object Notifications {
    private const val CHANNEL_TRACKING = "roam_tracking"
    private const val CHANNEL_ALERTS = "roam_alerts"

    /**
     * Used as the notification id and as the request code of the Stop intent.
     */
    const val ID_TRACKING = 1001
    /**
     * The alert ids are distinct, so each alert replaces and cancels only itself.
     */
    const val ID_GPS_OFF = 2001
    const val ID_PERMISSION = 2002
    const val ID_BATTERY_CRITICAL = 2003
    const val ID_MOCK_LOCATION = 2004
    const val ID_BATTERY_OPTIMISATION = 2005
    const val ID_AUTO_TIME = 2006
    const val ID_TAP_TO_RESUME = 2007
    const val ID_SESSION_REVOKED = 2008

    /**
     * cancelAlerts clears only the ids listed here, so a new alert id must be added. ID_TRACKING
     * is left out, so the ongoing notification stays.
     */
    private val ALERTS = listOf(
        ID_GPS_OFF, ID_PERMISSION, ID_BATTERY_CRITICAL, ID_MOCK_LOCATION,
        ID_BATTERY_OPTIMISATION, ID_AUTO_TIME, ID_TAP_TO_RESUME, ID_SESSION_REVOKED,
    )

    fun ensureChannels(context: Context) {
        // Channels exist only from Android O; below that, NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Each channel is created only when missing, so settings the user has changed are left
        // alone. Tracking is low importance and makes no sound; alerts are high importance so they
        // pop up.
        if (nm.getNotificationChannel(CHANNEL_TRACKING) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_TRACKING, "Tracking", NotificationManager.IMPORTANCE_LOW),
            )
        }
        if (nm.getNotificationChannel(CHANNEL_ALERTS) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ALERTS, "Tracking alerts", NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    /** The ongoing notification the service runs under, with a Stop button. */
    fun tracking(context: Context, title: String, text: String): Notification {
        // On O and later, posting to a channel that does not exist shows nothing, so the channels
        // are ensured first.
        ensureChannels(context)
        val stop = Intent(context, TrackingService::class.java)
            .setAction(TrackingService.ACTION_STOP)
            .putExtra(TrackingService.EXTRA_REASON, Tracking.REASON_USER)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. UPDATE_CURRENT
        // refreshes the extras of the existing intent.
        val stopIntent = PendingIntent.getService(
            context, ID_TRACKING, stop, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_TRACKING)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(context))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopIntent)
            .build()
    }

    /**
     * Reposting under ID_TRACKING replaces the ongoing notification in place, and setOnlyAlertOnce
     * keeps each update silent.
     */
    fun updateTracking(context: Context, title: String, text: String) =
        post(context, ID_TRACKING, tracking(context, title, text))

    fun gpsOff(context: Context) =
        alert(context, ID_GPS_OFF, "GPS is off", "Turn on location so your route keeps being recorded.")

    fun permissionMissing(context: Context, name: String = "Location") =
        alert(context, ID_PERMISSION, "$name permission is off", "Open the app and allow $name \"All the time\" to keep tracking.")

    fun batteryCritical(context: Context, pct: Int) =
        alert(context, ID_BATTERY_CRITICAL, "Battery at $pct%", "Charge your phone soon or tracking will stop.")

    fun mockLocation(context: Context) =
        alert(context, ID_MOCK_LOCATION, "Fake location detected", "Turn off any mock location app to keep tracking.")

    fun batteryOptimisation(context: Context) =
        alert(context, ID_BATTERY_OPTIMISATION, "Battery optimisation is on", "Set the app's battery use to Unrestricted so tracking isn't stopped.")

    fun autoTimeOff(context: Context) =
        alert(context, ID_AUTO_TIME, "Automatic time is off", "Turn on \"Set time automatically\" in Settings.")

    fun tapToResume(context: Context) =
        alert(context, ID_TAP_TO_RESUME, "Tracking paused", "Tap to open the app and resume tracking.")

    fun sessionRevoked(context: Context) =
        alert(context, ID_SESSION_REVOKED, "Signed out", "Your session ended. Open the app and sign in again.")

    fun cancel(context: Context, id: Int) = NotificationManagerCompat.from(context).cancel(id)

    /**
     * The alerts auto-cancel on tap; this clears any that are still showing.
     */
    fun cancelAlerts(context: Context) = ALERTS.forEach { cancel(context, it) }

    private fun alert(context: Context, id: Int, title: String, text: String) {
        ensureChannels(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        post(context, id, notification)
    }

    private fun post(context: Context, id: Int, notification: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Notifications not allowed (Android 13+ without POST_NOTIFICATIONS).
            Log.w("RoamNotifications", "notification $id not posted", e)
        }
    }

    /** Opens the host app; null when it has no launcher activity. */
    private fun openApp(context: Context): PendingIntent? {
        // With no launcher activity, notifications are posted without a tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        // Request code 0 is shared, so every notification opens the same PendingIntent.
        return PendingIntent.getActivity(
            context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
