/*
 * Builds plain-text, user-facing setup steps for keeping the app running in the background.
 * forBrand picks one bulleted block by brand key and always appends the shared COMMON steps after
 * it.
 */
package com.belleren.roam.device

/**
 * Manual per-OEM steps for keeping the app running in the background,
 * followed by the steps common to all devices.
 */
object OemInstructions {

    /**
     * Appended after every brand block, including the generic default block, so these steps are
     * shown on every device.
     */
    private const val COMMON =
        "• Location: Allow all the time (Precise on).\n" +
            "• Battery: Unrestricted / No restrictions for Belleren BDE.\n" +
            "• Keep the \"On duty\" notification; do not swipe it away."

    /**
     * Matches exact lowercase keys such as those from DeviceInfo.brand(); nothing is normalised,
     * so a capitalised or unknown key, or "other", gets the generic Android block. Each block is a
     * heading line followed by bullet lines joined by "\n".
     */
    fun forBrand(brand: String): String {
        val oem = when (brand) {
            "xiaomi" ->
                "Xiaomi / Redmi / POCO:\n" +
                    "• Settings › Apps › Manage apps › Belleren BDE › Autostart: ON.\n" +
                    "• Same page › Battery saver: No restrictions.\n" +
                    "• Open Recents, long-press Belleren BDE and tap the lock icon.\n" +
                    "• Security app › Permissions › Location: Allow all the time."
            "vivo" ->
                "Vivo / iQOO:\n" +
                    "• Settings › Battery › Background power consumption management › Belleren BDE: Allow.\n" +
                    "• i Manager › App manager › Autostart manager › Belleren BDE: ON.\n" +
                    "• Open Recents, pull Belleren BDE down (or tap the lock) to lock it."
            "oppo" ->
                "OPPO:\n" +
                    "• Settings › Apps › App management › Belleren BDE › Battery usage: Allow background activity and Allow auto launch.\n" +
                    "• Settings › Battery › More settings: turn off \"Optimise battery use\" for Belleren BDE.\n" +
                    "• Open Recents, tap ⋮ on Belleren BDE and choose Lock."
            "realme" ->
                "realme:\n" +
                    "• Settings › Apps › App management › Belleren BDE › Battery usage: Allow background activity and Allow auto launch.\n" +
                    "• Settings › Battery › App battery management › Belleren BDE: Allow.\n" +
                    "• Open Recents, tap ⋮ on Belleren BDE and choose Lock."
            "oneplus" ->
                "OnePlus:\n" +
                    "• Settings › Battery › Battery optimisation › Belleren BDE: Don't optimise.\n" +
                    "• Settings › Apps › Belleren BDE › Battery usage: Allow background activity and Auto launch.\n" +
                    "• Open Recents, tap ⋮ on Belleren BDE and choose Lock."
            "huawei" ->
                "Huawei / Honor:\n" +
                    "• Settings › Battery › App launch › Belleren BDE: Manage manually, with Auto-launch, Secondary launch and Run in background ON.\n" +
                    "• Open Recents and lock Belleren BDE."
            "samsung" ->
                "Samsung:\n" +
                    "• Settings › Apps › Belleren BDE › Battery: Unrestricted.\n" +
                    "• Settings › Battery › Background usage limits: remove Belleren BDE from Sleeping / Deep sleeping apps and add it to Never sleeping apps."
            "motorola" ->
                "Motorola:\n" +
                    "• Settings › Apps › Belleren BDE › App battery usage: Unrestricted."
            else ->
                "Android:\n" +
                    "• Settings › Apps › Belleren BDE › Battery: Unrestricted (or Don't optimise)."
        }
        // Brand blocks end without a trailing newline, so this single "\n" puts the COMMON bullets
        // on their own lines directly under the last brand step.
        return "$oem\n$COMMON"
    }
}
