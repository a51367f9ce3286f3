/*
 * When the Compose effect is disposed, this releases the cast hub if one exists and marks casting
 * inactive on the view model.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import com.custom.iptvplayer.cast.CastHub

class CastDisposable(
    private val cast: CastHub?,
    private val viewModel: PlayerViewModel
) : DisposableEffectResult {

    override fun dispose() {
        cast?.release()
        viewModel.castActive = false
    }
}
