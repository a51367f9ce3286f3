package com.custom.iptvplayer.ui.screens.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Detects whether the app is currently running in Samsung DeX desktop mode.
 * Compares `Configuration.semDesktopModeEnabled` with `Configuration.SEM_DESKTOP_MODE_ENABLED`
 * via reflection — both fields are only present on Samsung devices, so the lookup
 * is wrapped in a try/catch.
 */
fun isSamsungDex(context: Context): Boolean = try {
    val cfg = context.resources.configuration
    val cls = cfg.javaClass
    // For a static field the object passed to getInt is ignored, so passing the class is enough to
    // read the constant.
    val enabledValue = cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cls)
    val current = cls.getField("semDesktopModeEnabled").getInt(cfg)
    current == enabledValue
} catch (_: Throwable) {
    // Devices without these fields throw during the lookup, which lands here and reports no
    // desktop mode.
    false
}

/**
 * Returns the currently-connected TV [Display], or null when no usable TV is available.
 *
 * The presentation display of the selected live-video `MediaRouter` route is tried first
 * (wrapped in runCatching); otherwise `DisplayManager.getDisplays(PRESENTATION)` is scanned
 * for a display whose name mentions HDMI, TV or Wireless.
 */
private fun findTvDisplay(context: Context, dm: DisplayManager): Display? {
    // Get the display the *app's window* is currently rendered on.
    // `windowManager.defaultDisplay` is deprecated but exists on all API levels and
    // is exactly what we want here — the actual display the activity is rendering to.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // If the window's display can't be read, the app is assumed to be on the default display, so
    // the TV lookup still runs.
    val appDisplayId = runCatching {
        val windowManager = activity?.windowManager
            ?: context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.displayId
    }.getOrDefault(Display.DEFAULT_DISPLAY)

    // 1) The app itself is not on the default display — no separate TV display to offer.
    if (appDisplayId != Display.DEFAULT_DISPLAY) return null

    // 2) Samsung DeX desktop mode: don't offer a TV display.
    if (isSamsungDex(context)) return null

    // At this point appDisplayId equals DEFAULT_DISPLAY, so both checks exclude the same display.
    // Only another valid display is accepted.
    fun Display?.usable(): Display? = this?.takeIf {
        it.isValid &&
        it.displayId != appDisplayId &&
        it.displayId != Display.DEFAULT_DISPLAY
    }

    // ① Primary: presentation display of the selected live-video MediaRouter route.
    val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? android.media.MediaRouter
    val routed = runCatching {
        router?.getSelectedRoute(android.media.MediaRouter.ROUTE_TYPE_LIVE_VIDEO)?.presentationDisplay
    }.getOrNull()
    // A route display that fails the usable check falls through to the name scan instead of ending
    // the search.
    routed.usable()?.let { return it }

    // ② Secondary: scan PRESENTATION-category displays for a non-app HDMI/TV/Wireless display.
    dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        .firstOrNull { d ->
            d.usable() != null &&
            (d.name.contains("HDMI", ignoreCase = true) ||
             d.name.contains("TV", ignoreCase = true) ||
             d.name.contains("Wireless", ignoreCase = true))
        }
        ?.let { return it }

    return null
}

@Composable
fun rememberTvDisplay(): Display? {
    val context = LocalContext.current
    val dm = remember { context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    var display by remember { mutableStateOf(findTvDisplay(context, dm)) }
    val config = androidx.compose.ui.platform.LocalConfiguration.current

    // Re-evaluate when the Configuration changes.
    LaunchedEffect(config) { display = findTvDisplay(context, dm) }

    // The Unit key registers these listeners once for the composable's lifetime. They keep the
    // context from the first composition.
    DisposableEffect(Unit) {
        val listener = object : DisplayManager.DisplayListener {
            // Every display event reruns the full lookup instead of comparing displayId, so a
            // removed TV yields null.
            override fun onDisplayAdded(displayId: Int)   { display = findTvDisplay(context, dm) }
            override fun onDisplayRemoved(displayId: Int) { display = findTvDisplay(context, dm) }
            override fun onDisplayChanged(displayId: Int) { display = findTvDisplay(context, dm) }
        }
        // The main-looper Handler delivers display callbacks on the main thread, where the state
        // is written.
        dm.registerDisplayListener(listener, android.os.Handler(Looper.getMainLooper()))

        val router = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? android.media.MediaRouter
        val routeCallback = object : android.media.MediaRouter.SimpleCallback() {
            override fun onRouteSelected(r: android.media.MediaRouter, type: Int, info: android.media.MediaRouter.RouteInfo) {
                display = findTvDisplay(context, dm)
            }
            override fun onRouteUnselected(r: android.media.MediaRouter, type: Int, info: android.media.MediaRouter.RouteInfo) {
                display = findTvDisplay(context, dm)
            }
            override fun onRoutePresentationDisplayChanged(r: android.media.MediaRouter, info: android.media.MediaRouter.RouteInfo) {
                display = findTvDisplay(context, dm)
            }
        }
        // A missing router or a failing addCallback is ignored; the display listener still keeps
        // the state current.
        runCatching { router?.addCallback(android.media.MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback) }

        onDispose {
            dm.unregisterDisplayListener(listener)
            runCatching { router?.removeCallback(routeCallback) }
        }
    }
    return display
}
