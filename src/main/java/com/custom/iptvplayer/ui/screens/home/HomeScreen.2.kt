package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.ContentType

/**
 * Compact row of content-type tabs: each enabled tab is drawn with its label,
 * and the selected tab is highlighted with a bar under its text.
 */
@Composable
private fun CompactTabs(
    selected: ContentType,
    onSelect: (ContentType) -> Unit,
    enabled: List<ContentType>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Tabs always appear in Live, Movies, Series order whatever the order of enabled; an empty
        // enabled list leaves the row empty.
        val tabs = listOf(
            ContentType.LIVE to "Live TV",
            ContentType.MOVIE to "Movies",
            ContentType.SERIES to "Series",
        ).filter { it.first in enabled }

        tabs.forEach { (type, label) ->
            val isSel = selected == type
            val tint = if (isSel) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            // Keyed on onSelect and type, so the click lambda is reused across recompositions and
            // rebuilt only when either changes.
            val click = remember(onSelect, type) { { onSelect(type) } }
            // Each shown tab takes an equal share of the row width, e.g. two tabs get half each.
            Column(
                modifier = Modifier.weight(1f).height(34.dp).clickable(onClick = click),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = tint,
                    fontWeight = if (isSel) FontWeight.Bold else null,
                )
                // The bar is always laid out, transparent when unselected, so every tab keeps the
                // same height and the label does not shift when selection changes.
                Box(
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .height(2.dp)
                        .width(28.dp)
                        .background(if (isSel) tint else Color.Transparent),
                )
            }
        }
    }
}
