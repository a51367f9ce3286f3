/*
 * Applies the user's choice of one audio track to the player as a selection override on its track
 * group. It then reports that track's language and closes the picker.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class AudioTrackPick(
    private val group: Tracks.Group,
    private val index: Int,
    private val player: ExoPlayer,
    private val onPicked: (String?, String?, String?) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // Blank tags and the ISO "und" (undetermined) code become null, so onPicked gets null
        // instead of a meaningless language.
        val lang = group.getTrackFormat(index).language?.takeIf { it.isNotBlank() && it != "und" }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setOverrideForType(
                TrackSelectionOverride(group.mediaTrackGroup, index)
            )
            .setPreferredAudioLanguage(lang)
            .build()
        onPicked(lang, null, null)
        onDismiss()
    }
}
