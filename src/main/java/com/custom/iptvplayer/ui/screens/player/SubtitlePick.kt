/*
 * Turns on text tracks and pins the player to one chosen subtitle track. It then reports that
 * track's language with a subtitle state of "on" and closes the picker.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitlePick(
    private val group: Tracks.Group,
    private val index: Int,
    private val player: ExoPlayer,
    private val onPicked: (String?, String?, String?) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {

    override fun invoke() {
        val lang = group.getTrackFormat(index).language?.takeIf { it.isNotBlank() && it != "und" }
        // Text is re-enabled in the same build because an earlier off choice disables the whole
        // text type, and the override alone would not lift that.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, index)
            )
            .setPreferredTextLanguage(lang)
            .build()
        onPicked(null, lang, "on")
        onDismiss()
    }
}
