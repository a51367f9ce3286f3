package com.custom.iptvplayer.ui.screens.player

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Keeps playback going while the app is in the background (picture-in-picture, screen off) by
 * hosting the player screen's [MediaSession]; the session itself belongs to [PlayerViewModel],
 * which releases it. Also names the broadcasts sent by the picture-in-picture window's buttons.
 */
class PlaybackService : MediaSessionService() {

    override fun onCreate() {
        super.onCreate()
        // The session's notification and foreground state are managed from here on.
        session?.let { addSession(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /** Swiping the app away stops the service unless something is still playing. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The view model releases the session; the service only lets go of it.
        session?.let { removeSession(it) }
        super.onDestroy()
    }

    companion object {
        const val ACTION_PIP_PREV = "com.custom.iptvplayer.action.PIP_PREV"
        const val ACTION_PIP_NEXT = "com.custom.iptvplayer.action.PIP_NEXT"
        const val ACTION_PIP_PLAY_PAUSE = "com.custom.iptvplayer.action.PIP_PLAY_PAUSE"

        /** The player screen's session, handed over while the screen is shown. */
        @Volatile
        var session: MediaSession? = null
    }
}
