package com.custom.iptvplayer.cast

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

/**
 * Screen mirroring / wireless-display helper.
 *
 * [open] tries the Samsung Smart Mirroring app first and falls back to the
 * Android cast / wireless-display settings screens elsewhere.
 */
object ScreenMirror {

    fun open(context: Context) {
        val pm = context.packageManager
        // listOfNotNull drops the first entry when that package isn't installed. List order is the
        // order of preference.
        val candidates = listOfNotNull(
            // Samsung "Smart Mirroring", launched by package.
            pm.getLaunchIntentForPackage("com.samsung.android.smartmirroring"),
            Intent(Settings.ACTION_CAST_SETTINGS),
            Intent("android.settings.WIFI_DISPLAY_SETTINGS"),
            Intent("android.settings.CONNECTED_DEVICE_SETTINGS"),
            // Last resort: general display settings, followed by a hint toast.
            Intent(Settings.ACTION_DISPLAY_SETTINGS)
        )
        // The first screen that starts wins; a missing or forbidden one falls through to the next.
        for (intent in candidates) {
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                // These screens don't open mirroring directly, so a hint says where to look.
                if (intent.action == Settings.ACTION_DISPLAY_SETTINGS ||
                    intent.action == "android.settings.CONNECTED_DEVICE_SETTINGS") {
                    Toast.makeText(context, "Look for \"Cast\", \"Screen mirroring\" or \"Smart View\" here.", Toast.LENGTH_LONG).show()
                }
                return
            } catch (_: ActivityNotFoundException) {
                // try next
            } catch (_: SecurityException) {
                // try next
            }
        }
        // Reached only when no candidate could be started.
        Toast.makeText(
            context,
            "Swipe down from the top of the screen and tap \"Smart View\", \"Screen cast\" or \"Screen mirroring\".",
            Toast.LENGTH_LONG
        ).show()
    }
}
