/*
 * Fills the EPG lazy list with one item per row of rowsState. Each item stacks an EpgTimeRuler, a
 * divider, that row's EpgChannelRow and a second divider. Every item gets the same horizontal
 * ScrollState and the same selectedState, so all rows scroll together and share one selection.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat

internal class EpgLazyColumnContent(private val rowsState: State<List<EpgRow>>, private val scroll: ScrollState, private val onSelectChannel: (Channel) -> Unit, private val totalWidth: androidx.compose.ui.unit.Dp, private val slots: Int, private val nowOffset: androidx.compose.ui.unit.Dp, private val start: Long, private val end: Long, private val now: Long, private val shown: Pair<Channel, EpgProgram>?, private val selectedState: MutableState<Pair<Channel, EpgProgram>?>, private val timeFmt: SimpleDateFormat) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Read the list once so that count, key and content all index the same snapshot.
        val rows = rowsState.value
        // Keys come from ChannelIdSelector of each row, and a null contentType puts every item in
        // one type.
        scope.items(
            count       = rows.size,
            key         = { i -> ChannelIdSelector(rows[i]) },
            contentType = { null }
        ) { i ->
            EpgTimeRuler(totalWidth, slots, nowOffset, scroll, start, timeFmt, getSelectedState = { selectedState })

            Divider(thickness = 0.5.dp, color = Color(0xFF1A1A2A))

            // The onSelect callback writes the clicked pair into the same selectedState that
            // getSelectedState exposes.
            EpgChannelRow(rows[i], totalWidth, scroll, start, end, now, shown, onSelectChannel, getSelectedState = { selectedState }, onSelect = { row, prog ->  selectedState.value = row to prog })

            Divider(thickness = 0.5.dp, color = Color(0xFF0D0D18))
        }

    }
}
