/*
 * Returns the item lambda for the phone guide's lazy list rather than being a composable itself,
 * so the list can call it with each index. Each call reads rows[index], so the index must stay
 * within [rows]. It draws the channel name, then one line per show that has not ended. The caller
 * owns [now], the selection state and the formatter, and the lambda keeps no state of its own.
 * [shown] decides which line is highlighted, while [selected] is only passed on to the cell's
 * click handler.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Item content of the phone guide list: the channel name (a tap tunes it) over its shows that
 * have not ended, the airing one bold. A tap selects a show; a tap on the shown one tunes it.
 */
internal fun EpgRowItemContent(
    rows: List<EpgRow>,
    onSelectChannel: (Channel) -> Unit,
    now: Long,
    shown: Pair<Channel, EpgProgram>?,
    selected: MutableState<Pair<Channel, EpgProgram>?>,
    timeFormat: SimpleDateFormat,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = rows[index]
    Column(Modifier.fillMaxWidth().background(CellBg).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Only the name is clickable here, so a tap on the channel name and a tap on a show line
        // are separate targets.
        Text(
            row.channel.name,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable(onClick = RowChannelSelectAction(onSelectChannel, row)),
        )
        // Keeping shows whose end is after [now] keeps the one airing as well as later ones; a
        // show ending exactly at now is dropped, e.g. with now 10:00 a 9:00–10:00 show goes and
        // 9:30–10:30 stays.
        val programs = row.programs.filter { it.endTimeMillis > now }
        // When the filter leaves nothing, either because there is no guide data or every show has
        // ended, a grey placeholder is drawn instead.
        if (programs.isEmpty()) Text("No program info", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        // Live uses the same half-open span as the filter: a 10:00–10:30 show is live at 10:00
        // exactly, and by 10:30 it has been filtered out.
        programs.forEach { p ->
            val live = now >= p.startTimeMillis && now < p.endTimeMillis
            // The channel is matched by id and the show by ==, so the same show on another
            // channel's row is not highlighted; a null [shown] highlights nothing.
            val isSel = shown?.let { it.first.id == row.channel.id && it.second == p } ?: false
            // The click handler receives isSel, so it can tell a tap on the highlighted show from
            // a first tap; the highlight background is added only to that line.
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (isSel) Modifier.background(Color(0xFF16412B)) else Modifier)
                    .clickable(onClick = EpgCellClick(isSel, onSelectChannel, row, p, selected))
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The start-time column has a fixed 72 dp width so titles line up; only the live
                // show's time takes the primary colour.
                Text(
                    timeFormat.format(Date(p.startTimeMillis)),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (live) MaterialTheme.colorScheme.primary else Color.Gray,
                    modifier = Modifier.width(72.dp),
                )
                // weight(1f) gives the title whatever width the time column leaves, and long
                // titles are ellipsized after two lines.
                Text(
                    p.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (live) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
