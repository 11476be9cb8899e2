/*
 * Collects device identity, app version and live permission, power, location, time and network
 * state by asking Android system services and settings on every call, with nothing cached. Most
 * probes that touch a system service catch failures and return a fixed fallback, so callers get a
 * value instead of an exception. info, heartbeatPermissions and permissionStatus gather these
 * probes into string-keyed maps. brand() reduces manufacturer and brand to one lowercase key;
 * autostartNeeded checks that key against AUTOSTART_BRANDS, and the same keys are the ones
 * OemInstructions.forBrand switches on.
 */
package com.belleren.roam.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * DeviceInfo – single place for device + app metadata and live system state.
 */
object DeviceInfo {

    /**
     * Holds exact keys returned by brand(), so autostartNeeded is false for every other key and
     * for "other"; a spelling that differs from brand() would never match.
     */
    private val AUTOSTART_BRANDS = setOf("xiaomi", "vivo", "oppo", "realme", "oneplus")

    /** Static device profile. */
    fun info(context: Context): Map<String, Any?> {
        // Version values come from appVersion, so a failed package lookup shows up here as code 0
        // and an empty name rather than an exception.
        val (code, name) = appVersion(context)
        return mapOf(
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "os_version" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "brand" to brand(),
            "device_name" to deviceName(context),
            "app_version_code" to code,
            "app_version_name" to name,
        )
    }

    /**
     * From P on, longVersionCode is used; older releases widen the int versionCode. Any exception
     * yields 0L to "", and a null versionName becomes "".
     */
    fun appVersion(context: Context): Pair<Long, String> = try {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode
        } else {
            @Suppress("DEPRECATION") pkg.versionCode.toLong()
        }
        code to (pkg.versionName ?: "")
    } catch (e: Exception) {
        0L to ""
    }

    /**
     * Device name from the "device_name" global setting when it is set;
     * otherwise manufacturer (first letter title-cased) + model, without
     * repeating the manufacturer when the model already starts with it.
     */
    private fun deviceName(context: Context): String {
        // runCatching turns a failed settings read into null; null and blank values both fall
        // through to the manufacturer and model name built below.
        val marketing = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()
        if (!marketing.isNullOrBlank()) return marketing

        // Example: manufacturer "abc" becomes "Abc"; model "ABC-9" starts with it ignoring case,
        // so "ABC-9" is returned; model "Z9" gives "Abc Z9".
        val mfr = Build.MANUFACTURER.replaceFirstChar { it.titlecase(Locale.ROOT) }
        return if (Build.MODEL.startsWith(mfr, ignoreCase = true)) Build.MODEL
        else "$mfr ${Build.MODEL}"
    }

    fun brand(): String {
        // Joining both fields lets a keyword in either one match. Branches are tested in order and
        // the first hit wins, so a string holding keywords of two branches maps to the earlier
        // one; no hit gives "other".
        val s = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return when {
            "xiaomi" in s || "redmi" in s || "poco" in s -> "xiaomi"
            "vivo" in s || "iqoo" in s -> "vivo"
            "realme" in s -> "realme"
            "oppo" in s -> "oppo"
            "oneplus" in s -> "oneplus"
            "samsung" in s -> "samsung"
            "motorola" in s || "moto" in s -> "motorola"
            "huawei" in s || "honor" in s -> "huawei"
            else -> "other"
        }
    }

    /** True for phones where background/auto-start needs OEM-specific toggles. */
    fun autostartNeeded(): Boolean = brand() in AUTOSTART_BRANDS

    // ---- Permission state -------------------------------------------------

    fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * True when either fine or coarse location is granted; hasFineLocation below accepts only the
     * fine permission.
     */
    fun hasLocation(context: Context) =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasFineLocation(context: Context) =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Below Q there is no separate background permission, so any foreground location grant counts
     * as background access.
     */
    fun hasBackgroundLocation(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasLocation(context)
        }

    /**
     * Below Q activity recognition is not a runtime permission, so it is reported as granted.
     */
    fun hasActivityRecognition(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(context, Manifest.permission.ACTIVITY_RECOGNITION)
        } else {
            true
        }

    /**
     * Needs both the app's notification switch and, on Android 13 and later, the runtime
     * permission; either one off gives false.
     */
    fun hasNotifications(context: Context): Boolean {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val posted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted(context, Manifest.permission.POST_NOTIFICATIONS)
        } else true
        return enabled && posted
    }

    fun hasCamera(context: Context) = granted(context, Manifest.permission.CAMERA)

    /**
     * Any Throwable from the query, not only Exception, is reported as false.
     */
    fun canInstallPackages(context: Context): Boolean =
        try {
            context.packageManager.canRequestPackageInstalls()
        } catch (_: Throwable) {
            false
        }

    /**
     * True only when the app is exempt from battery optimizations; a failed lookup is reported as
     * restricted.
     */
    fun batteryUnrestricted(context: Context): Boolean = try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Exception) {
        false
    }

    /** True when Android Battery Saver is on – it restricts background work. */
    fun powerSaver(context: Context): Boolean = try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isPowerSaveMode
    } catch (_: Throwable) {
        false
    }

    /**
     * From P on, the overall location switch decides; older releases count location as on when
     * either the GPS or the network provider is enabled.
     */
    fun gpsEnabled(context: Context): Boolean = try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) {
        false
    }

    /** "Set time automatically"; assumed on when it can't be read. */
    fun autoTime(context: Context): Boolean = try {
        @Suppress("DEPRECATION")
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1
    } catch (_: Throwable) {
        true
    }

    /**
     * A missing setting defaults to 0 and reads as off; any stored value other than 1 is also
     * treated as off.
     */
    fun airplaneMode(context: Context): Boolean = try {
        @Suppress("DEPRECATION")
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
    } catch (_: Throwable) {
        false
    }

    /** (level 0..100, charging). level is null when not reported/sane. */
    fun battery(context: Context): Pair<Int?, Boolean> = try {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // A level outside 0..100, e.g. -1, makes ok false so the level is null while charging is
        // still reported; an exception gives null to false.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        val ok = level in 0..100
        (if (ok) level else null) to charging
    } catch (_: Exception) {
        null to false
    }

    fun network(context: Context): String = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net: Network? = cm.activeNetwork
        val cap = net?.let { cm.getNetworkCapabilities(it) }
        when {
            cap == null -> "none"
            cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wifi"
            cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "wifi"
            else -> "none"
        }
    } catch (_: Exception) {
        "none"
    }

    /**
     * True for any label network() gives other than "none", including the "wifi" fallback for
     * internet-capable networks.
     */
    fun online(context: Context): Boolean = network(context) != "none"

    /**
     * Smaller than permissionStatus: "location" here means fine location only, and no
     * coarse-location or device-state entries are included.
     */
    fun heartbeatPermissions(context: Context): Map<String, Boolean> = mapOf(
        "location" to hasFineLocation(context),
        "background_location" to hasBackgroundLocation(context),
        "notifications" to hasNotifications(context),
        "activity" to hasActivityRecognition(context),
        "battery_unrestricted" to batteryUnrestricted(context),
        "camera" to hasCamera(context),
    )

    /** Full permission and device state (richer than heartbeatPermissions). */
    fun permissionStatus(context: Context): Map<String, Any?> = mapOf(
        "location" to hasFineLocation(context),
        "approximate_location" to hasLocation(context),
        "background_location" to hasBackgroundLocation(context),
        "notifications" to hasNotifications(context),
        "activity" to hasActivityRecognition(context),
        "camera" to hasCamera(context),
        "battery_unrestricted" to batteryUnrestricted(context),
        "gps_enabled" to gpsEnabled(context),
        "autostart_needed" to autostartNeeded(),
        "can_install_packages" to canInstallPackages(context),
        "manufacturer" to Build.MANUFACTURER,
        "brand" to brand(),
        "power_saver" to powerSaver(context),
        "sdk_int" to Build.VERSION.SDK_INT,
    )
}
