/*
 * Detects at runtime whether the device is a TV, keeping the first result in a volatile field for
 * later calls; isTv ignores it and returns false.
 */
package com.custom.iptvplayer.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Runtime TV mod tespiti.
 */
object TvMode {

    /**
     * Null until looksLikeTv first completes; afterwards every call returns this value without
     * querying the system again.
     */
    @Volatile
    private var cached: Boolean? = null

    /** Her zaman false döner. */
    fun isTv(context: Context): Boolean = false

    /**
     * Cihaz TV/leanback modunda mı? Sonuç önbelleğe alınır.
     */
    fun looksLikeTv(context: Context): Boolean {
        cached?.let { return it }
        val pm = context.packageManager
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isUiTelevision = ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasAmazonTv = pm.hasSystemFeature("amazon.hardware.fire_tv")
        val hasLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // Any single signal suffices, e.g. leanback support alone gives true.
        val result = isUiTelevision || hasAmazonTv || hasLeanback
        cached = result
        return result
    }
}
