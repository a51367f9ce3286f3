package com.custom.iptvplayer.cast

import android.content.Context
import android.net.Uri
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Chromecast path of [CastHub]: finds Cast devices through the media router and plays a channel
 * on them through the Cast session's [RemoteMediaClient]. All calls run on the main thread.
 */
class CastController private constructor(context: Context, private val castContext: CastContext) {

    data class Device(
        val id: String,
        val name: String,
        val description: String?
    )

    private val router = MediaRouter.getInstance(context.applicationContext)
    /**
     * The selector the Cast framework built from [CastOptionsProvider]'s receiver app.
     */
    private val selector: MediaRouteSelector = castContext.mergedSelector ?: MediaRouteSelector.EMPTY

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices

    private val _connectedTo = MutableStateFlow<String?>(null)
    val connectedTo: StateFlow<String?> = _connectedTo

    private val _remotePlaying = MutableStateFlow(false)
    val remotePlaying: StateFlow<Boolean> = _remotePlaying

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    fun clearMessage() { _message.value = null }

    /**
     * What castTo asked for while the session was still starting; loaded once it has started.
     */
    private var pending: Pair<Channel, Long>? = null

    private var client: RemoteMediaClient? = null

    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val c = client ?: return
            _remotePlaying.value = c.isPlaying || c.isBuffering
        }
    }

    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
    }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = attach(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = attach(session)
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            pending = null
            _message.value = "Couldn't connect to the Chromecast."
            detach()
        }
        override fun onSessionEnded(session: CastSession, error: Int) = detach()
        override fun onSessionSuspended(session: CastSession, reason: Int) { _remotePlaying.value = false }
        override fun onSessionStarting(session: CastSession) {}
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionResuming(session: CastSession, sessionId: String) {}
        override fun onSessionResumeFailed(session: CastSession, error: Int) = detach()
    }

    init {
        castContext.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
        // A session left running from before (e.g. the screen was re-created) is picked up again.
        castContext.sessionManager.currentCastSession?.takeIf { it.isConnected }?.let { attach(it) }
    }

    /**
     * Cast routes only; the phone's own route is never listed.
     */
    private fun refreshRoutes() {
        _devices.value = router.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            .map { Device(it.id, it.name, it.description) }
            .sortedBy { it.name.lowercase() }
    }

    private fun attach(session: CastSession) {
        client?.unregisterCallback(mediaCallback)
        client = session.remoteMediaClient?.also { it.registerCallback(mediaCallback) }
        _connectedTo.value = session.castDevice?.friendlyName ?: "Chromecast"
        pending?.let { (channel, positionMs) ->
            pending = null
            load(channel, positionMs)
        }
    }

    private fun detach() {
        client?.unregisterCallback(mediaCallback)
        client = null
        _connectedTo.value = null
        _remotePlaying.value = false
    }

    fun startSearching() {
        router.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        refreshRoutes()
    }

    fun stopSearching() { router.removeCallback(routerCallback) }

    /**
     * Selecting the route makes the Cast framework start a session; the channel is loaded when it
     * has started.
     */
    fun castTo(device: Device, channel: Channel, positionMs: Long) {
        val route = router.routes.firstOrNull { it.id == device.id } ?: return
        pending = channel to positionMs
        val session = castContext.sessionManager.currentCastSession
        if (session != null && session.isConnected &&
            CastDevice.getFromBundle(route.extras)?.deviceId == session.castDevice?.deviceId) {
            attach(session)
        } else {
            router.selectRoute(route)
        }
    }

    fun load(channel: Channel, positionMs: Long = 0) {
        val c = client ?: return
        // A file: URL points at this phone's storage, which the Chromecast cannot fetch.
        if (channel.streamUrl.startsWith("file:")) {
            _message.value = "Downloaded videos can't be sent to the TV."
            return
        }
        val live = channel.contentType == ContentType.LIVE
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, channel.name)
            channel.logoUrl?.takeIf { it.startsWith("http") }?.let { addImage(WebImage(Uri.parse(it))) }
        }
        val url = castableUrl(channel)
        val info = MediaInfo.Builder(url)
            .setContentUrl(url)
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(contentTypeOf(url))
            .setMetadata(metadata)
            .build()
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            // Resume from the saved position, as the TV path does.
            .setCurrentTime(if (!live && positionMs > 5_000) positionMs else 0)
            .build()
        c.load(request).setResultCallback { result ->
            if (!result.status.isSuccess) {
                _message.value = "The Chromecast couldn't play this. Some streams can't be cast " +
                    "- try \"Play in another app\" with a casting app instead."
            }
        }
    }

    fun togglePlayback() { client?.togglePlayback() }

    /** Stops the receiver app and ends the session. */
    fun stopCasting() {
        pending = null
        castContext.sessionManager.endCurrentSession(true)
        detach()
    }

    fun release() {
        stopSearching()
        client?.unregisterCallback(mediaCallback)
        client = null
        castContext.sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
    }

    /**
     * Unrecognised extensions are sent as MPEG-TS.
     */
    private fun contentTypeOf(url: String): String {
        val lower = url.substringBefore('?').lowercase()
        return when {
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") -> "application/x-mpegURL"
            lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".mov") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".webm") -> "video/webm"
            else -> "video/mp2t"
        }
    }

    companion object {
        /**
         * Null when the Cast framework can't start, e.g. without Google Play services; casting
         * then goes on with DLNA and Roku alone.
         */
        fun create(context: Context): CastController? = try {
            CastController(context, CastContext.getSharedInstance(context))
        } catch (e: RuntimeException) {
            // The framework's module comes with Google Play services; without them this throws.
            null
        }

        /** The address a TV fetches the channel from. */
        fun castableUrl(channel: Channel): String = channel.streamUrl
    }
}
