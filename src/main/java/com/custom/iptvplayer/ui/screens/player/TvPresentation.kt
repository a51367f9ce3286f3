package com.custom.iptvplayer.ui.screens.player

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.custom.iptvplayer.R

/**
 * A fullscreen black surface on a secondary display that shows the given `Player`'s video.
 */
class TvPresentation(
    context: Context,
    display: Display,
    private val player: Player,
) : Presentation(context, display) {

    private var view: PlayerView? = null

    /** Remembered so a mode change made before the window exists still lands. */
    private var pendingResize = AspectRatioFrameLayout.RESIZE_MODE_FIT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val v = LayoutInflater.from(getContext())
            .inflate(R.layout.tv_player_view, null) as PlayerView
        v.setBackgroundColor(Color.BLACK)
        // Applies any mode requested before the view existed.
        v.resizeMode = pendingResize
        v.player = player // hands the player's video output over to this surface
        view = v
        setContentView(v)
        // Keep the panel awake while the presentation is shown.
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Applies the resize mode now, or once the view has been created. */
    fun setResizeMode(mode: Int) {
        pendingResize = mode
        // Before onCreate the view is null, so only the remembered mode changes.
        view?.resizeMode = mode
    }

    override fun onStop() {
        // Detach the player before the window goes away.
        view?.player = null
        super.onStop()
    }

    companion object {
        /** No presentation shown: the video stays on the phone. */
        val NONE: TvPresentation? = null
    }
}
