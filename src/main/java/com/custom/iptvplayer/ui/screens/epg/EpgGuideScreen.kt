/*
 * Renders a TV guide from the channel rows a view model exposes, showing a two-axis time grid on
 * wide screens and a vertical per-channel list on narrow ones. buildSegments turns each channel's
 * programs into gap-and-width pairs at DP_PER_MINUTE, so cells line up with the half-hour header
 * slots and with the now-line, which uses the same scale. One ScrollState is shared by the time
 * header and every grid row, so they all scroll as one. Tapping a program makes it the focused
 * program in the details panel. Tapping a channel name or Watch passes the channel to onSelect,
 * while category choices and reloads go back to the view model.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Visual constants for the grid. Program cells and time slots share
// DP_PER_MINUTE, keeping time and box aligned.
internal val DP_PER_MINUTE = 4.dp                    // 4dp per minute
/**
 * Width of the sticky name column; the time header starts with a spacer of this width so slot 0
 * sits right above the first program pixel.
 */
internal val CHANNEL_COL_WIDTH = 130.dp              // left channel-name column
/**
 * Fixed height of every grid row; cells fill it, and titles are cut to three lines to stay inside
 * it.
 */
internal val ROW_HEIGHT = 58.dp

/**
 * One laid-out cell. leftDp is the gap from where the previous segment ended, or from the window
 * start for the first one, so a spacer followed by a box of widthDp in a Row rebuilds the
 * timeline.
 */
internal data class Segment(
    val leftDp: Dp, // space since the end of the previous cell
    val widthDp: Dp,
    val program: EpgProgram,
)

/** Lay out one channel's programs across the time window, clipped to it;
 * each segment carries the gap before it and its own width. */
internal fun buildSegments(
    programs: List<EpgProgram>,
    windowStart: Long,
    windowEnd: Long,
): List<Segment> {
    val segments = mutableListOf<Segment>()
    /**
     * cursor marks the time already covered by earlier segments; starting it at windowStart clips
     * anything that began before the window.
     */
    var cursor = windowStart
    for (p in programs) {
        // Programs are taken in list order. Raising the start to the cursor trims any overlap with
        // the previous segment, so cells never stack: with the cursor at 19:15, a 19:00–20:00 show
        // gives a 0dp gap and a 45-minute, 180dp cell.
        val start = maxOf(p.startTimeMillis, cursor)
        val end = minOf(p.endTimeMillis, windowEnd)
        // Skips programs that end at or before the cursor, start at or after the window end, or
        // have zero length.
        if (end <= start) continue
        val minutes = (end - start) / 60_000f
        // Worked example with the window starting at 18:00: a 17:30–18:30 show becomes gap 0dp and
        // width 120dp, and a following 18:45–19:15 show gets a 15-minute gap of 60dp and a width
        // of 120dp.
        segments += Segment(DP_PER_MINUTE * ((start - cursor) / 60_000f), DP_PER_MINUTE * minutes, p)
        // Moving the cursor to the clipped end makes the next gap relative to this cell rather
        // than to the window start.
        cursor = end
    }
    return segments
}

@Composable
fun EpgGuideScreen(
    viewModel: EpgGuideViewModel,
    onSelect: (Channel) -> Unit,
    onBack: () -> Unit,
) {
    // Each StateFlow is collected, so any change in rows, categories, counts or load status
    // recomposes the screen.
    val rows by viewModel.rows.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val favoriteCount by viewModel.favoriteCount.collectAsState()
    val selectedCat by viewModel.selectedCategory.collectAsState()
    val status by viewModel.status.collectAsState()
    val hasUrl by viewModel.hasGuideUrl.collectAsState()
    val categoryCounts by viewModel.categoryCounts.collectAsState()

    // Formatters are remembered so they are built once per composition lifetime, using the device
    // locale.
    val timeFmt = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // Adds the weekday; used for the first header slot, for midnight slots and for a program's
    // start in the details panel.
    val dayFmt = remember { SimpleDateFormat("EEE h:mm a", Locale.getDefault()) }
    val hScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Density is needed to turn the dp scroll step into the pixel units ScrollState works in.
    val density = LocalDensity.current

    // Scroll step = 3 hours, used by arrow buttons.
    val stepPx = with(density) { (DP_PER_MINUTE * 180f).toPx().toInt() }

    // The window bounds are plain properties, not flows, so they are read afresh at each
    // recomposition.
    val windowStart = viewModel.windowStart
    val windowEnd = viewModel.windowEnd
    // Total grid width; for example, a six-hour window is 360 minutes × 4dp = 1440dp.
    val gridWidth: Dp = DP_PER_MINUTE * ((windowEnd - windowStart) / 60_000f)
    // Number of half-hour header slots. Integer division drops a trailing partial slot, so a 5h45m
    // window gets 11 slots.
    val slotCount = ((windowEnd - windowStart) / 1_800_000L).toInt()
    // now is read once per composition, so the now-line, the live highlighting and the filtering
    // of ended shows move only when the screen recomposes.
    val now = System.currentTimeMillis()
    // Offset of the now-line from the grid's left edge, negative if now is before the window; 45
    // minutes after windowStart gives 180dp.
    val nowOffsetDp = DP_PER_MINUTE * ((now - windowStart) / 60_000f)

    // Set by tapping a program in either layout and never cleared here, so once set it replaces
    // the airing-now fallback.
    var focusedProgram by remember { mutableStateOf<Pair<Channel, EpgProgram>?>(null) }
    // Gate the empty-state on actual content, not the load flag.
    val hasGuide = rows.any { it.programs.isNotEmpty() }
    // What we're looking at: a focused cell, else what's airing now (first row that has one).
    val shown: Pair<Channel, EpgProgram>? = focusedProgram ?: rows.firstNotNullOfOrNull { r ->
        r.programs.firstOrNull { it.startTimeMillis <= now && it.endTimeMillis > now }?.let { r.channel to it }
    }
    // Open state of the category dropdown; every menu item closes it after making its selection.
    var showCategoryMenu by remember { mutableStateOf(false) }
    // Phones get a vertical list instead of the cramped two-axis grid.
    val isPhone = LocalConfiguration.current.screenWidthDp < 600
    // Text on the dropdown button; an id that matches no loaded category falls back to the generic
    // word.
    val categoryLabel = when {
        selectedCat == null -> "All channels"
        // The favourites entry below selects this same FAVORITES id.
        selectedCat == FAVORITES -> "Favorites"
        else -> categories.firstOrNull { it.categoryId == selectedCat }?.name ?: "Category"
    }

    Scaffold(containerColor = GuideBg) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // ---- Top bar ----
            Row(
                Modifier.fillMaxWidth().height(48.dp).background(Color(0xFF1B1F26)).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                Text("TV Guide", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                // Category dropdown
                Box {
                    TextButton(onClick = { showCategoryMenu = true }) {
                        Text(categoryLabel)
                    }
                    DropdownMenu(expanded = showCategoryMenu, onDismissRequest = { showCategoryMenu = false }) {
                        // Local composable builder for menu rows, shared by the All, Favorites and
                        // category entries.
                        val menuItem: @Composable (String, Int, () -> Unit) -> Unit = { text, count, onClick ->
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(text)
                                        // The weighted spacer pushes the count to the right edge,
                                        // and the fixed 28dp spacer keeps it clear of long names.
                                        Spacer(Modifier.weight(1f))
                                        if (count > 0) {
                                            Spacer(Modifier.width(28.dp))
                                            Text("$count", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f))
                                        }
                                    }
                                },
                                onClick = onClick,
                            )
                        }
                        // The All entry shows the sum of the per-category counts.
                        val totalCount = categoryCounts.values.sum()
                        menuItem("All channels", totalCount) {
                            // Selecting null clears the category filter.
                            viewModel.selectCategory(null); showCategoryMenu = false
                        }
                        // Favorites appears only when at least one favourite exists; categories
                        // with a zero count are hidden below as well.
                        if (favoriteCount > 0) {
                            menuItem("Favorites", favoriteCount) {
                                viewModel.selectCategory(FAVORITES); showCategoryMenu = false
                            }
                        }
                        categories.forEach { c ->
                            val count = categoryCounts[c.categoryId] ?: 0
                            if (count > 0) {
                                menuItem(c.name, count) {
                                    viewModel.selectCategory(c.categoryId); showCategoryMenu = false
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // On phones the scroll buttons are left out, since the list has no horizontal
                // axis.
                if (!isPhone) {
                    // Time axis scrolling only matters on the grid layout.
                    TextButton(onClick = { scope.launch { hScroll.animateScrollTo(0) } }) { Text("Now") }
                    // Rewind moves back 180 minutes of grid (720dp, converted to pixels) and
                    // clamps at 0 so the target is never negative.
                    IconButton(onClick = {
                        scope.launch { hScroll.animateScrollTo((hScroll.value - stepPx).coerceAtLeast(0)) }
                    }) { Icon(Icons.Default.FastRewind, contentDescription = "Earlier") }
                    // Forward adds the same step to the shared scroll position, moving the header
                    // and all rows together.
                    IconButton(onClick = { scope.launch { hScroll.animateScrollTo(hScroll.value + stepPx) } }) { Icon(Icons.Default.FastForward, contentDescription = "Forward") }
                }
                if (status.loading) {
                    // Tiny spinner instead of an icon button — stops rapid reloads.
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                } else {
                    // Reload is offered only when no load is running, because the spinner takes
                    // its place during a load.
                    IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, contentDescription = "Reload") }
                }
            }
            // A full-width bar under the top bar also shows the loading state.
            if (status.loading) LinearProgressIndicator(Modifier.fillMaxWidth())

            // ---- Show details panel (focused show, else now playing) ----
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF1B1F26)).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // shown is a local val, so it is smart-cast to non-null inside this branch.
                    if (shown != null) {
                        val p = shown.second
                        Text(p.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Builds "channel · day start – end time" and adds the description only
                        // when it is present and non-blank; the result is cut to one line.
                        Text(
                            "${shown.first.name} · ${dayFmt.format(Date(p.startTimeMillis))} – ${timeFmt.format(Date(p.endTimeMillis))}" +
                                p.description?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // Show the actual reason the panel is empty.
                        val hint = when {
                            // Hints are checked in order: an active load wins over an error
                            // message, which wins over a missing guide URL, which wins over an
                            // empty guide.
                            status.loading -> "Downloading guide data… this can take a minute."
                            // The non-null assertion relies on the check just before it, made on
                            // the same status value.
                            status.message != null -> status.message!!
                            !hasUrl -> "This playlist has no guide (EPG) address. Re-add it with the XMLTV/EPG URL from your provider."
                            !hasGuide -> "No guide data yet. Tap reload (top right)."
                            else -> "Tap a show to see its details"
                        }
                        Text(
                            hint,
                            style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (shown != null) {
                    Spacer(Modifier.width(8.dp))
                    // Watch tunes the channel of whatever is shown, whether it is the focused
                    // program or the airing-now fallback.
                    Button(
                        onClick = { onSelect(shown.first) },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                        modifier = Modifier.height(36.dp),
                    ) { Text("Watch") }
                }
            }

            if (isPhone) {
                // ---- Phone: vertical, readable show list ----
                // Each channel is a header; its programs are a top-to-bottom list with
                // tappable, wrapping titles and a time. The show currently airing is
                // bold, tapping a show selects it and tapping the channel name tunes it.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by channel id, so ids must be unique within rows; LazyColumn
                    // rejects duplicate keys.
                    items(rows, key = { it.channel.id }) { row ->
                        val progs = row.programs.filter { it.endTimeMillis > now }
                        Column(Modifier.fillMaxWidth().background(CellBg).padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Text(
                                row.channel.name,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.clickable { onSelect(row.channel) },
                            )
                            // Shown when the channel has no programs or all of its programs have
                            // already ended.
                            if (progs.isEmpty()) {
                                Text("No program info", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                            } else {
                                progs.forEach { p ->
                                    val live = now >= p.startTimeMillis && now < p.endTimeMillis
                                    // Highlights the entry that matches the details panel,
                                    // comparing the channel by id and the program by equality.
                                    val isShown = shown != null && shown.first.id == row.channel.id && shown.second == p
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .then(if (isShown) Modifier.background(Color(0xFF16412B)) else Modifier)
                                            .clickable { focusedProgram = row.channel to p }
                                            .padding(vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A fixed 72dp time column keeps titles aligned from one
                                        // entry to the next.
                                        Text(
                                            timeFmt.format(Date(p.startTimeMillis)),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = if (live) MaterialTheme.colorScheme.primary else Color.Gray,
                                            modifier = Modifier.width(72.dp),
                                        )
                                        Text(
                                            p.title,
                                            style = MaterialTheme.typography.bodyMedium,
                                            fontWeight = if (live) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // The play icon marks entries airing now; its null content
                                        // description keeps it out of accessibility output.
                                        if (live) Icon(Icons.Default.PlayArrow, null, tint = Color(0xFF4CAF50), modifier = Modifier.size(18.dp))
                                    }
                                }
                            }
                        }
                        // The divider sits outside the padded column, so it spans the full width
                        // between channels.
                        HorizontalDivider(color = Color(0xFF263238))
                    }
                }
            } else {
            // ---- Time header (scrolls with grid) ----
            Row(Modifier.fillMaxWidth().background(Color(0xFF1B1F26))) {
                // Same width as the channel column, so the header slots line up over the program
                // cells.
                Spacer(Modifier.width(CHANNEL_COL_WIDTH))
                // The header uses the same ScrollState as every row, so the time labels track the
                // cells.
                Box(Modifier.weight(1f).horizontalScroll(hScroll)) {
                    Row {
                        repeat(slotCount) { i ->
                            val t = Date(windowStart + i * 30 * 60_000L)
                            val cal = Calendar.getInstance().apply { time = t }
                            // Uses the default time zone, so a slot that falls on local midnight
                            // gets the weekday label.
                            val isMidnight = cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
                            // Each slot is 30 minutes × 4dp = 120dp, the same scale buildSegments
                            // uses.
                            Box(Modifier.width(DP_PER_MINUTE * 30f).padding(vertical = 4.dp)) {
                                Text(
                                    // Plain slot times; day name at midnight and at the start.
                                    if (i == 0 || isMidnight) dayFmt.format(t) else timeFmt.format(t),
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(start = 6.dp),
                                )
                            }
                        }
                    }
                    // vertical now-line in header
                    Box(Modifier.offset(x = nowOffsetDp).width(2.dp).height(28.dp).background(NowRed))
                }
            }

            // ---- Rows ----
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by channel id in the same way as the phone list.
                items(rows, key = { it.channel.id }) { row ->
                    Row(Modifier.height(ROW_HEIGHT)) {
                        // channel label cell (sticky)
                        Row(
                            Modifier
                                .width(CHANNEL_COL_WIDTH)
                                .fillMaxHeight()
                                .background(CellBg)
                                .border(0.5.dp, Color(0xFF30363D))
                                .clickable { onSelect(row.channel) }
                                .padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name cell sits outside the scrolled Box, so it stays in place
                            // while the programs scroll.
                            Text(row.channel.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        // program cells (scrolled together by hScroll)
                        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hScroll).width(gridWidth)) {
                            // Segments are rebuilt only when the row or the window changes, not on
                            // every recomposition.
                            val segments = remember(row, windowStart, windowEnd) {
                                buildSegments(row.programs, windowStart, windowEnd)
                            }
                            // This test does not depend on the row, so the line appears in every
                            // row or in none, depending on whether now is inside the window.
                            val isCurrentRow = now in windowStart until windowEnd
                            // Spacer and Box pairs are laid out left to right, which is why
                            // Segment gaps are measured from the previous cell's end.
                            Row(Modifier.width(gridWidth).fillMaxHeight()) {
                                segments.forEach { seg ->
                                    val prog = seg.program
                                    // live and past use the program's full times rather than the
                                    // clipped segment, so a show cut at the window start still
                                    // gets the right colour.
                                    val live = now >= prog.startTimeMillis && now < prog.endTimeMillis
                                    val past = now >= prog.endTimeMillis
                                    Spacer(Modifier.width(seg.leftDp))
                                    Box(
                                        Modifier
                                            .width(seg.widthDp)
                                            .fillMaxHeight()
                                            .background(when {
                                                // The green used for live cells is the same one that
                                                // highlights the shown entry in the phone list.
                                                live -> Color(0xFF16412B)
                                                past -> CellPast
                                                else -> CellBg
                                            })
                                            .border(0.5.dp, Color(0xFF30363D))
                                            .clickable { focusedProgram = row.channel to prog }
                                            .padding(horizontal = 8.dp, vertical = 6.dp),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        Text(
                                            prog.title,
                                            style = MaterialTheme.typography.bodyMedium,
                                            fontWeight = if (live) FontWeight.Bold else FontWeight.Normal,
                                            maxLines = 3,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // now-line through this row
                            if (isCurrentRow) {
                                // Placed after the Row inside the Box so it is drawn on top of the
                                // cells.
                                Box(Modifier.offset(x = nowOffsetDp).width(2.dp).fillMaxHeight().background(NowRed))
                            }
                        }
                    }
                    HorizontalDivider(color = Color(0xFF263238))
                }
            }
            } // end grid layout
        }
    }
}

/**
 * Screen background; it is private, while the cell and now-line colours below are internal and
 * visible across the module.
 */
private val GuideBg = Color(0xFF14171C)
internal val CellBg = Color(0xFF262B33)
internal val CellPast = Color(0xFF1E2227)
/**
 * Colour of the now-line in both the header and the rows.
 */
internal val NowRed = Color(0xFFE53935)
