/*
 * Builds a click handler that hands the current channel's stream URL and name to another video
 * app, running leave on success and otherwise showing a long toast.
 */
package com.custom.iptvplayer.ui.screens.player

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.util.openInExternalPlayer

internal fun OpenElsewhereAction(
    context: Context,
    leave: () -> Unit,
    channel: State<Channel?>,
): () -> Unit {
    return {
        // The channel is read at click time, not when the handler is built; a null channel does
        // nothing.
        channel.value?.let {
            if (openInExternalPlayer(context, it.streamUrl, it.name)) {
                leave()
            } else {
                Toast.makeText(
                    context,
                    "No other video player is installed. Install VLC or MX Player to use this.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
