/*
 * Wraps two private SharedPreferences files. "player" holds the playback mode, the preferred audio
 * and subtitle languages, the subtitle mode and the combined-browse switch. "picture_size" holds
 * one aspect index for each caller-supplied key. Every setter writes with apply, so later getters
 * see the change at once while the disk write finishes in the background. The companion turns mode
 * constants and aspect indexes into user-facing text, and openInExternalPlayer hands a stream URL
 * to another installed app.
 */
package com.custom.iptvplayer.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class PlayerPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    /**
     * Any stored value other than COMPATIBILITY or EXTERNAL is labeled and described as the
     * built-in player by the companion functions.
     */
    var mode: Int
        get() = prefs.getInt("mode", BUILT_IN)
        set(value) {
            prefs.edit().putInt("mode", value).apply()
        }

    // Default to null when no language has been chosen.
    var audioLang: String?
        get() = prefs.getString("audio_lang", null)
        set(value) {
            // Passing null removes the key in SharedPreferences, so the getter returns null again
            // afterwards.
            prefs.edit().putString("audio_lang", value).apply()
        }

    var subtitleLang: String?
        get() = prefs.getString("subtitle_lang", null)
        set(value) {
            prefs.edit().putString("subtitle_lang", value).apply()
        }

    // Stored as a plain string; defaults to "auto".
    var subtitleMode: String
        get() = prefs.getString("subtitle_mode", "auto") ?: "auto"
        set(value) {
            prefs.edit().putString("subtitle_mode", value).apply()
        }

    // Defaults to on.
    var combinedBrowse: Boolean
        get() = prefs.getBoolean("combined_browse", true)
        set(value) {
            prefs.edit().putBoolean("combined_browse", value).apply()
        }

    // Picture size per source is kept in its own preferences file.
    private val aspects = context.getSharedPreferences("picture_size", Context.MODE_PRIVATE)

    // The value is an index into ASPECT_LABELS; 0 is the default and is not stored.
    fun getAspect(key: String): Int = aspects.getInt(key, 0)

    fun setAspect(key: String, value: Int) {
        aspects.edit().apply {
            // Zero removes the entry instead of storing it. For example, setAspect("x", 3) stores
            // 3, which is "Force 16:9 (widescreen)", and setAspect("x", 0) deletes the entry so
            // getAspect falls back to 0.
            if (value == 0) remove(key) else putInt(key, value)
        }.apply()
    }

    companion object {
        const val BUILT_IN = 0
        const val COMPATIBILITY = 1
        const val EXTERNAL = 2
        fun label(mode: Int): String = when (mode) {
            COMPATIBILITY -> "Built-in, compatibility mode"
            EXTERNAL -> "Another app (VLC, MX Player…)"
            else -> "Built-in player"
        }
        /**
         * Stored aspect values are positions in this list, so reordering or inserting entries
         * changes the meaning of settings already saved.
         */
        val ASPECT_LABELS = listOf(
            "Fit - whole picture",
            "Zoom - fill screen (edges cropped)",
            "Stretch to screen",
            "Force 16:9 (widescreen)",
            "Force 4:3 (old TV shape)",
        )

        fun description(mode: Int): String = when (mode) {
            COMPATIBILITY -> "Decodes video differently. Try this if the picture freezes while the sound keeps playing."
            EXTERNAL -> "Opens each stream in a video app you have installed. Resume points and channel up/down only work in the built-in player."
            else -> "Fastest, and works for most streams."
        }
    }
}

/**
 * "External player ile izle" intent'i.
 * Bu uygulama dışında bir oynatıcı varsa seçiciyi açar ve true döner; yoksa false.
 */
fun openInExternalPlayer(context: Context, url: String, title: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(url), "video/*")
        .putExtra("title", title)
        .putExtra(Intent.EXTRA_TITLE, title)

    val pm = context.packageManager
    // Leaves out this app's own activities, so false is returned when no other installed app can
    // handle the video intent.
    val candidates = pm.queryIntentActivities(intent, 0)
        .filter { it.activityInfo.packageName != context.packageName }

    if (candidates.isEmpty()) return false
    return try {
        context.startActivity(
            Intent.createChooser(intent, "Play with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
