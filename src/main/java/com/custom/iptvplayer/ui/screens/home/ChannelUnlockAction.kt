package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.State
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

/**
 * Opens a channel row: a series goes to its episodes, anything else plays. When the channel's
 * category is locked, the PIN is asked first and the open runs only once it is unlocked.
 */
internal class ChannelUnlockAction(
    private val channel: Channel,
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val onOpenSeries: (Channel) -> Unit,
    private val onPlayChannel: (Channel) -> Unit,
    private val lockedCategoryIds: State<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        val open = {
            if (channel.contentType == ContentType.SERIES) onOpenSeries(channel) else onPlayChannel(channel)
        }
        // The locked set is read at click time, so a lock made after the row was built applies.
        if (channel.categoryId in lockedCategoryIds.value) onRequestUnlock(channel.categoryId, open) else open()
    }
}
