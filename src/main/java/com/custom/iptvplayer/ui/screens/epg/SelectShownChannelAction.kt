/*
 * When invoked, passes only the channel half of the captured shown pair to onSelectChannel and
 * ignores the program.
 */
package com.custom.iptvplayer.ui.screens.epg

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

internal class SelectShownChannelAction(private val onSelectChannel: (Channel) -> Unit, private val shown: Pair<Channel, EpgProgram>) : () -> Unit {
    override fun invoke() {
        onSelectChannel(shown.first)
    }
}
