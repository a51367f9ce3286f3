/*
 * Renders one channel row by looking up the channel's current and next EPG programs under its
 * lowercased epgChannelId. It derives a progress fraction from the fixed nowMillis and builds a
 * play action that asks for an unlock first when the category is locked. ChannelRow draws the
 * result, and favorite toggling goes to the view model.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

import java.text.SimpleDateFormat
import java.util.Date

private class ChannelRowContent(
    private val lockedCategoryIds: State<Set<String>>,
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val onPlayChannel: (Channel) -> Unit,
    private val nowPlaying: State<Map<String, EpgProgram>>,
    private val nowMillis: Long,
    private val nextUp: State<Map<String, EpgProgram>>,
    private val timeFmt: SimpleDateFormat,
    private val viewModel: HomeViewModel
) : @Composable (Channel) -> Unit {

    @Composable
    override fun invoke(channel: Channel) {
        // Pre-compute EPG fields for the row.
        val nowProg = channel.epgChannelId
            ?.lowercase()
            ?.let { nowPlaying.value[it] }
        // This is the elapsed fraction: a program starting at 0 and ending at 1000, with nowMillis
        // at 250, gives 0.25. The length is raised to at least 1 ms, so a zero-length program does
        // not divide by zero.
        val epgProgress = nowProg?.let { p ->
            val len = (p.endTimeMillis - p.startTimeMillis).coerceAtLeast(1L).toFloat()
            (nowMillis - p.startTimeMillis) / len
        }
        val isLocked = channel.categoryId in lockedCategoryIds.value
        val epgNow = nowProg?.title
        val epgNext = channel.epgChannelId
            ?.lowercase()
            ?.let { nextUp.value[it] }
            ?.let { "Next ${timeFmt.format(Date(it.startTimeMillis))}: ${it.title}" }
        // The key is the lockedCategoryIds State object rather than its value, so the lock check
        // reads the current set when the row is clicked.
        val onPlay = remember(channel, lockedCategoryIds, onRequestUnlock, onPlayChannel) {
            {
                if (channel.categoryId in lockedCategoryIds.value)
                    onRequestUnlock(channel.categoryId) { onPlayChannel(channel) }
                else
                    onPlayChannel(channel)
            }
        }
        ChannelRow(
            channel = channel,
            isLocked = isLocked,
            nowPlaying = epgNow,
            nowPlayingProgress = epgProgress,
            nextUp = epgNext,
            onPlay = onPlay,
            onToggleFavorite = { viewModel.toggleFavorite(channel) }
        )
    }
}
