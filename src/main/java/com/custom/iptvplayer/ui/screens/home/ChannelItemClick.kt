/*
 * Sets the detail state to the clicked channel, sending items in a locked category through
 * onRequestUnlock first.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.custom.iptvplayer.data.model.Channel

internal class ChannelItemClick(
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val lockedCategoryIds: State<Set<String>>,
    private val detail: MutableState<Channel?>
) : (Channel) -> Unit {

    override fun invoke(item: Channel) {
        if (item.categoryId in lockedCategoryIds.value) {
            // The detail is set only if the unlock callback runs this continuation.
            onRequestUnlock(item.categoryId) { detail.value = item }
        } else {
            detail.value = item
        }
    }
}
