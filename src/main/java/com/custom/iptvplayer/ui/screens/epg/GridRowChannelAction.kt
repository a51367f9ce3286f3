/*
 * When invoked, passes the captured row's channel to onSelectChannel, as a click callback.
 */
package com.custom.iptvplayer.ui.screens.epg

import com.custom.iptvplayer.data.model.Channel

internal class GridRowChannelAction(private val onSelectChannel: (Channel) -> Unit, private val row: EpgRow) : () -> Unit {
    override fun invoke() {
        onSelectChannel(row.channel)
    }
}
