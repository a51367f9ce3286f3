/*
 * Turns subtitles off by disabling the whole text track type and leaves any subtitle override in
 * place. It then reports a state of "off" and closes the picker.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitlesOffPick(
    private val player: ExoPlayer,
    private val onPicked: (String?, String?, String?) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {

    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        onPicked(null, null, "off")
        onDismiss()
    }
}
