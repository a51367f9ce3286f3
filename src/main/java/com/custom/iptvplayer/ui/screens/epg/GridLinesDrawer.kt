/*
 * Paints faint vertical dividers over the full height of a DrawScope. Dividers are spaced 30
 * minutes apart, converted to pixels through DP_PER_MINUTE.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class GridLinesDrawer(private val slots: Int) : (DrawScope) -> Unit {
    // Draws a vertical divider at every 30-minute slot boundary
    override fun invoke(drawScope: DrawScope) {
        // Starting at 1 leaves the left edge bare, so slots = 6 gives five lines, at 30, 60, 90,
        // 120 and 150 minutes.
        var i = 1
        while (i < slots) {
            val x = i * 30 * with(drawScope) { DP_PER_MINUTE.toPx() }
            drawScope.drawLine(color=Color(0x22FFFFFF), start=Offset(x, 0f), end=Offset(x, drawScope.size.height), strokeWidth=1f)
            i++
        }
    }
}
