package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.repository.ChannelRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tap on a category row flips it: a hidden one is shown again, a shown one hidden. Does nothing
 * without a playlist.
 */
internal class HideCategoriesRowClick(
    private val cat: Category,
    private val isHidden: Boolean,
    private val pid: Long?,
    private val scope: CoroutineScope,
    private val channelRepository: ChannelRepository,
    private val typeState: MutableState<ContentType>,
) : () -> Unit {
    override fun invoke() {
        val playlistId = pid ?: return
        scope.launch { channelRepository.setHidden(playlistId, typeState.value, listOf(cat.categoryId), !isHidden) }
    }
}

/**
 * The row's checkbox: checked means shown, so the category is hidden when it is unchecked.
 */
internal class HideCategoriesCheckChange(
    private val cat: Category,
    private val pid: Long?,
    private val scope: CoroutineScope,
    private val channelRepository: ChannelRepository,
    private val typeState: MutableState<ContentType>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val playlistId = pid ?: return
        scope.launch { channelRepository.setHidden(playlistId, typeState.value, listOf(cat.categoryId), !checked) }
    }
}
