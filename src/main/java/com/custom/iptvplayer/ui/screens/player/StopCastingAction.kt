/*
 * Stops casting through CastHub, and does nothing when cast is null.
 */
package com.custom.iptvplayer.ui.screens.player

import com.custom.iptvplayer.cast.CastHub

internal class StopCastingAction(private val cast: CastHub?) : () -> Unit {
    override fun invoke() {
        cast?.stopCasting()
    }
}
