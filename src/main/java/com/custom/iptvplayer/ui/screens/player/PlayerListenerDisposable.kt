/*
 * Detaches a TracksListener from the player when its Compose effect is disposed, so the player
 * stops writing track updates into that state.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// ── Player Listener Disposable ───────────────────────────────────────────────

class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: TracksListener
) : DisposableEffectResult {

    override fun dispose() {
        player.removeListener(listener)
    }
}
