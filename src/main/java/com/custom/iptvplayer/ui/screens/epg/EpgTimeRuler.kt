/*
 * Draws the guide's time axis, in which every x position is DP_PER_MINUTE times the minutes
 * elapsed since [start]. The labels, the selection bar and the now-line all sit in one box of
 * width [totalWidth] inside a horizontal scroller. That scroller uses the [scroll] state shared
 * with the grid rows, which keeps the axis in step with the cells. The caller computes the
 * now-line offset, and the selected show is read through the getter at composition time.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The time axis above a grid row: one label per half-hour slot from [start], scrolled by the same
 * [scroll] as the rows, with the now-line and a bar under the selected show's time span.
 */
@Composable
internal fun EpgTimeRuler(
    totalWidth: Dp,
    slots: Int,
    nowOffset: Dp,
    scroll: ScrollState,
    start: Long,
    timeFmt: SimpleDateFormat,
    getSelectedState: () -> MutableState<Pair<Channel, EpgProgram>?>,
) {
    // Reading the state here makes the ruler recompose when the selection changes. Only the show
    // half of the pair is used, so the bar marks the time span whichever channel the show came
    // from.
    val selected = getSelectedState().value?.second
    // The ruler is a fixed 28 dp tall.
    Row(Modifier.fillMaxWidth().height(28.dp)) {
        // Matches the channel column so the slots line up with the cells below.
        Spacer(Modifier.width(CHANNEL_COL_WIDTH))
        // weight(1f) gives the scroller the width left after the spacer; the inner box's fixed
        // [totalWidth] is what gives it something to scroll.
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll)) {
            // remember keyed on [slots] keeps one line drawer across recompositions and builds a
            // new one only when the slot count changes.
            Box(Modifier.width(totalWidth).fillMaxHeight().drawBehind(remember(slots) { GridLinesDrawer(slots) })) {
                // The labels are laid out from the left edge, with the bar and the now-line
                // layered over them in the same box.
                Row {
                    // Slot i starts at start + i × 30 min (1,800,000 ms), and each label is one
                    // slot wide. For example, a 20:00 start with 4 slots gives labels at 20:00,
                    // 20:30, 21:00 and 21:30.
                    repeat(slots) { i ->
                        Text(
                            timeFmt.format(Date(start + i * 1_800_000L)),
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.width(DP_PER_MINUTE * 30f).padding(start = 6.dp, top = 6.dp),
                        )
                    }
                }
                // The selected show's span, clipped to the window.
                selected?.let { p ->
                    val from = DP_PER_MINUTE * ((maxOf(p.startTimeMillis, start) - start) / 60_000f)
                    // The window ends at start + slots × 30 min. With a 20:00 start and 4 slots it
                    // ends at 22:00, so a 21:30–23:00 show runs from 90 to 120 minutes' worth of
                    // DP_PER_MINUTE.
                    val to = DP_PER_MINUTE * ((minOf(p.endTimeMillis, start + slots * 1_800_000L) - start) / 60_000f)
                    // A show lying wholly before or after the window gives to < from, and
                    // coerceAtLeast turns that into a zero-width, invisible bar.
                    Box(
                        Modifier.align(Alignment.BottomStart).offset(x = from).width((to - from).coerceAtLeast(0.dp))
                            .height(3.dp).background(MaterialTheme.colorScheme.primary)
                    )
                }
                // The now-line is declared last, so it is drawn above the labels and the bar.
                // [nowOffset] is used as given, so it lines up only if the caller measured it from
                // the same [start].
                Box(Modifier.offset(x = nowOffset).width(2.dp).fillMaxHeight().background(NowRed))
            }
        }
    }
}
