/*
 * Fills a LazyListScope with one item per EPG row. Each call reads the rows state again, so the
 * list is built from the current snapshot. Item keys come from ChannelIdSelector. Each item's
 * content comes from EpgRowItemContent, which gets the same row list along with the shared time,
 * shown pair, selection state, callback and formatter.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat

internal class EpgRowsListBuilder(
    private val rows: State<List<EpgRow>>,
    private val onSelectChannel: (Channel) -> Unit,
    private val now: Long,
    private val shown: Pair<Channel, EpgProgram>,
    private val selected: MutableState<Pair<Channel, EpgProgram>?>,
    private val timeFormat: SimpleDateFormat
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val rowList = rows.value
        // Items are keyed by channel id and share no content type
        scope.items(count=rowList.size, key={ index -> ChannelIdSelector(rowList[index]) }, contentType={ null }, itemContent=EpgRowItemContent(rowList, onSelectChannel, now, shown, selected, timeFormat))
    }
}
