/*
 * Draws one channel's row of a programme guide grid. The left side is a fixed channel column
 * showing number, logo and name. The right side is a horizontally scrolling timeline: cells come
 * from buildSegments, with grid lines behind them, a progress fill on the airing programme and a
 * red "now" line. EpgChannelRow derives the half-hour slot count and the "now" offset, wraps the
 * single row in an EpgRowItem and renders it at index 0. Tapping a cell stores it in the selected
 * state, and tapping the cell matching shown opens the channel.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.util.cleanImageUrl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/** One channel row: a sticky name column + the time-scrolled program cells. */
private class EpgRowItem(
    private val items: List<EpgRow>,
    private val scrollState: ScrollState,
    private val onSelectChannel: (Channel) -> Unit,
    private val totalWidth: Dp,
    private val slots: Int,
    private val nowOffset: Dp,
    private val start: Long,
    private val end: Long,
    private val now: Long,
    private val shown: Pair<Channel, EpgProgram>?,
    private val selected: MutableState<Pair<Channel, EpgProgram>?>,
    private val timeFormat: SimpleDateFormat,
) {
    /**
     * Renders items[index] as a fixed-height Row: the channel column first, then the scrolling
     * timeline taking the leftover width.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // When called from EpgChannelRow, items holds exactly one row and index is 0.
        val row = items[index]
        Row(modifier = Modifier.fillMaxWidth().height(ROW_HEIGHT)) {
            // The outer padding comes before background, so the 2dp end and bottom gaps stay
            // uncoloured and separate this column from its neighbours; the inner horizontal
            // padding comes after clickable, so it only insets the content.
            Row(
                modifier = Modifier
                    .width(CHANNEL_COL_WIDTH)
                    .fillMaxHeight()
                    .padding(end = 2.dp, bottom = 2.dp) // bottom gap, matches cell bottom
                    .background(CellBg)
                    .clickable { onSelectChannel(row.channel) }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A number of zero or below shows as empty text, but the 28dp width is still
                // reserved, so names line up across rows.
                val number = row.channel.channelNumber.takeIf { it > 0 }?.toString() ?: ""
                Text(number, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(28.dp))
                // The logo and its spacer are both inside let, so a null or blank URL leaves no
                // gap before the name.
                row.channel.logoUrl?.takeIf { it.isNotBlank() }?.let { logo ->
                    AsyncImage(
                        model = logo.cleanImageUrl(),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    row.channel.name,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // weight(1f) gives this box whatever width the channel column leaves. Rows given the
            // same ScrollState scroll together.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState)
            ) {
                // The content is totalWidth wide regardless of the viewport, which is what makes
                // it scrollable; the grid drawer is rebuilt only when slots changes.
                Box(
                    modifier = Modifier
                        .width(totalWidth)
                        .fillMaxHeight()
                        .drawBehind(remember(slots) { GridLinesDrawer(slots) }),
                ) {
                    // Segments are cached and recomputed only when row.programs changes.
                    val segments = remember(row.programs) { buildSegments(row.programs, start, end) }
                    // With no segments the placeholder is shown, and the Row below lays out
                    // nothing.
                    if (segments.isEmpty()) {
                        Text(
                            "No guide data",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).alpha(0.6f),
                        )
                    }
                    Row(modifier = Modifier.fillMaxHeight()) {
                        segments.forEach { seg ->
                            if (seg.leftDp > 0.dp) Spacer(Modifier.width(seg.leftDp))
                            val p = seg.program
                            // Intervals are half-open: a programme ending exactly at now counts as
                            // past, not airing.
                            val airing = p.startTimeMillis <= now && p.endTimeMillis > now
                            val past = p.endTimeMillis <= now
                            // Highlighting follows shown, not selected, and matches on channel id
                            // plus programme equality.
                            val isSel = shown?.let { it.first.id == row.channel.id && it.second == p } ?: false
                            val shape = RoundedCornerShape(4.dp)
                            // Three dp are trimmed to leave a gap between cells, with a 2dp floor;
                            // a 4dp segment gives 1dp, which is raised to 2dp.
                            Box(
                                modifier = Modifier
                                    .width((seg.widthDp - 3.dp).coerceAtLeast(2.dp))
                                    .fillMaxHeight()
                                    .padding(bottom = 2.dp)
                                    .clip(shape)
                                    .background(if (past) CellPast else CellBg)
                                    .then(if (isSel) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
                                    // A click on the already selected cell opens the channel.
                                    .clickable {
                                        // The first tap on a cell only records the channel and
                                        // programme in selected; onSelectChannel runs only when
                                        // the cell is already the shown one.
                                        if (isSel) onSelectChannel(row.channel)
                                        else selected.value = row.channel to p
                                    },
                            ) {
                                if (airing) {
                                    // Progress is measured over the part of the programme inside
                                    // [start, end]. Example: a programme from minute 0 to 60, a
                                    // window starting at minute 30 and now at minute 45 give 15 /
                                    // 30 = 0.5. The 1 ms floor avoids division by zero, and the
                                    // clamp keeps the result within 0..1.
                                    val frac = ((now - max(p.startTimeMillis, start)).toFloat() /
                                        (min(p.endTimeMillis, end) - max(p.startTimeMillis, start)).coerceAtLeast(1L))
                                        .coerceIn(0f, 1f)
                                    // The translucent fill covers the elapsed fraction of the
                                    // cell's width, behind the text drawn next.
                                    Box(
                                        Modifier.fillMaxHeight().fillMaxWidth(frac)
                                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.22f))
                                    )
                                }
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(horizontal = 6.dp, vertical = 4.dp),
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    // Titles of past programmes are dimmed to 55% opacity.
                                    Text(
                                        p.title,
                                        style = MaterialTheme.typography.titleMedium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.alpha(if (past) 0.55f else 1f),
                                    )
                                    // The range uses the full programme times, so it can fall
                                    // outside the visible window.
                                    Text(
                                        "${timeFormat.format(Date(p.startTimeMillis))} – ${timeFormat.format(Date(p.endTimeMillis))}",
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        modifier = Modifier.alpha(0.7f),
                                    )
                                }
                            }
                        }
                    }
                    // "Now" marker for this channel.
                    Box(
                        Modifier.offset(x = nowOffset).width(2.dp).fillMaxHeight()
                            .background(NowRed)
                    )
                }
            }
        }
    }
}

/**
 * The grid row of one channel, drawn by [EpgRowItem] over the window [start]..[end]. A tapped cell
 * becomes the selection held by [getSelectedState], the same pair [onSelect] would store.
 */
@Composable
internal fun LazyItemScope.EpgChannelRow(
    row: EpgRow,
    totalWidth: Dp,
    scroll: ScrollState,
    start: Long,
    end: Long,
    now: Long,
    shown: Pair<Channel, EpgProgram>?,
    onSelectChannel: (Channel) -> Unit,
    getSelectedState: () -> MutableState<Pair<Channel, EpgProgram>?>,
    onSelect: (Channel, EpgProgram) -> Unit,
) {
    // The formatter is created once per composition with the default locale, giving output such as
    // "9:30 PM".
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // Counts whole half-hour slots for the grid lines: a 3-hour window gives 10,800,000 /
    // 1,800,000 = 6; a trailing partial slot is dropped by integer division.
    val slots = ((end - start) / 1_800_000L).toInt()
    // Offset of the "now" line: minutes since start times DP_PER_MINUTE; 45 minutes gives 45 ×
    // DP_PER_MINUTE. It is negative when now precedes start.
    val nowOffset = DP_PER_MINUTE * ((now - start) / 60_000f)
    // A fresh EpgRowItem wraps just this row on each recomposition, and getSelectedState is called
    // here to hand it the state that taps write to.
    with(EpgRowItem(listOf(row), scroll, onSelectChannel, totalWidth, slots, nowOffset, start, end, now, shown, getSelectedState(), timeFormat)) {
        invoke(0)
    }
}
