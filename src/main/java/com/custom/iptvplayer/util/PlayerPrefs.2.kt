package com.custom.iptvplayer.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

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
    // This app's own package is filtered out so the chooser never offers it; if nothing remains,
    // return false without opening anything.
    val candidates = pm.queryIntentActivities(intent, 0)
        .filter { it.activityInfo.packageName != context.packageName }

    if (candidates.isEmpty()) return false
    return try {
        // NEW_TASK lets a non-Activity context start the chooser.
        context.startActivity(
            Intent.createChooser(intent, "Play with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
