/*
 * Fills a lazy list with one row per channel. Each row looks up the channel's current and next EPG
 * programme, computes progress against the fixed nowMillis, and passes ChannelRow a remembered
 * unlock-aware action plus a favourite toggle.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

import java.text.SimpleDateFormat
import java.util.Date

internal class HomeChannelList(
    private val channelsState: State<List<Channel>>,
    private val onOpenSeries: (Channel) -> Unit,
    private val onPlayChannel: (Channel) -> Unit,
    private val lockedCategoryIds: State<Set<String>>,
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val nowPlaying: State<Map<String, EpgProgram>>,
    private val nowMillis: Long,
    private val nextUp: State<Map<String, EpgProgram>>,
    private val timeFmt: SimpleDateFormat,
    private val viewModel: HomeViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read once so the key and content lambdas index the same list snapshot.
        val channels = channelsState.value
        scope.items(
            count = channels.size,
            key = { ChannelKey(channels[it]) },
            contentType = { null },
            itemContent = {
                val channel = channels[it]
                // EPG maps are keyed by the lower-cased EPG channel id
                val epgChannelId = channel.epgChannelId
                val now = if (epgChannelId != null) {
                    val key = epgChannelId.lowercase()
                    nowPlaying.value[key]
                } else {
                    null
                }
                val progress = if (now != null) {
                    // Clamped to at least 1 ms so a zero-length or inverted programme never
                    // divides by zero. For example, start 0, end 60000 and now 30000 give 0.5. The
                    // result isn't clamped, so it leaves 0..1 when nowMillis falls outside the
                    // programme.
                    val dur = (now.endTimeMillis - now.startTimeMillis).coerceAtLeast(1)
                    (nowMillis - now.startTimeMillis).toFloat() / dur.toFloat()
                } else {
                    null
                }
                val isLocked = lockedCategoryIds.value.contains(channel.categoryId)
                val nextUpText = channel.epgChannelId?.let { nextUp.value[it.lowercase()] }
                    ?.let { next -> "Next ${timeFmt.format(Date(next.startTimeMillis))}: ${next.title}" }

                val unlockAction = remember(channel, onOpenSeries, onPlayChannel, lockedCategoryIds, onRequestUnlock) {
                    ChannelUnlockAction(
                        channel,
                        onRequestUnlock,
                        onOpenSeries,
                        onPlayChannel,
                        lockedCategoryIds
                    )
                }

                ChannelRow(
                    channel,
                    isLocked,
                    now?.title,
                    progress,
                    nextUpText,
                    unlockAction,
                    ToggleFavoriteAction(viewModel, channel)
                )
            }
        )
    }
}
