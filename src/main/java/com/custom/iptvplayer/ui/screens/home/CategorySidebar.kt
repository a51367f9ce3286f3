/*
 * Draws a scrollable category sidebar with fixed rows for Favorites and "all categories", followed
 * by one row per category. The caller supplies the selected id, per-category counts, the locked
 * ids and the callbacks. Each row goes through SidebarRow, which highlights it when selected and
 * routes taps and long presses back to the caller. The sidebar keeps no state of its own; the
 * scroll state comes from the caller or is remembered locally.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.ui.theme.SurfaceHighlight

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategorySidebar(
    categories: List<Category>,
    selectedCategoryId: String?,
    counts: Map<String, Int> = emptyMap(),
    favoriteCount: Int = 0,
    lockedCategoryIds: Set<String>,
    onSelect: (String?) -> Unit,
    onSelectFavorites: () -> Unit,
    onLongPress: ((String) -> Unit)? = null,
    listState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier
) {
    // Width is picked from the current screen width, with 600dp as the cutoff. For example, a
    // 411dp-wide phone gets a 120dp sidebar, and a 960dp-wide screen gets 220dp.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val isMobile = screenWidthDp < 600
    val sidebarWidth = if (isMobile) 120.dp else 220.dp

    // The caller can pass listState to keep or restore the scroll position. Otherwise
    // rememberLazyListState keeps it only while this composable stays in composition.
    LazyColumn(
        modifier = modifier
            .width(sidebarWidth)
            .fillMaxHeight(),
        state = listState
    ) {
        // Favorites is highlighted by the id "__favorites__" that selectFavorites sets, rather than
        // null, which means "all categories". Tapping it calls onSelectFavorites, not onSelect.
        item {
            // The count shown here comes from favoriteCount, not from the counts map.
            SidebarRow(
                label = "Избранное",
                selected = "__favorites__" == selectedCategoryId,
                count = favoriteCount,
                icon = {
                    Icon(
                        Icons.Default.Favorite,
                        contentDescription = "Избранное",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(14.dp)
                    )
                },
                onClick = onSelectFavorites
            )
        }
        // The total sums every value in counts, including entries whose ids are not in categories.
        item {
            // "All categories" shows the total over every category
            SidebarRow(
                label = "Все категории",
                selected = null == selectedCategoryId,
                count = counts.values.sum(),
                onClick = { onSelect(null) }
            )
        }
        // Keying by categoryId keeps each row's identity when the list changes, and LazyColumn
        // requires these keys to be unique. A category missing from counts shows 0. Long press is
        // wired only when onLongPress is given; otherwise combinedClickable gets a null
        // onLongClick and the row answers taps only.
        items(categories, key = { it.categoryId }) { category ->
            SidebarRow(
                label = category.name,
                selected = category.categoryId == selectedCategoryId,
                count = counts[category.categoryId] ?: 0,
                icon = if (category.categoryId in lockedCategoryIds) {
                    {
                        // The lock icon appears only for ids in lockedCategoryIds. Other
                        // categories pass a null icon, so they get neither an icon nor its spacer.
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = "Заблокировано",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(14.dp)
                        )
                    }
                } else null,
                onClick = { onSelect(category.categoryId) },
                onLongClick = onLongPress?.let {
                    { it(category.categoryId) }
                }
            )
        }
    }
}

/**
 * Draws one sidebar row: an optional icon, then the label with the count beneath it. The whole row
 * is the touch target.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SidebarRow(
    label: String,
    selected: Boolean,
    count: Int,
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // The background is filled before padding is applied, so the highlight covers the full row
    // width and height, padding included.
    val backgroundColor = if (selected) SurfaceHighlight else Color.Transparent

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 8dp gap is added only after an icon, so rows without one start their text at the
        // padding edge.
        icon?.let {
            it()
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the text column whatever width the icon leaves, so a long label is
        // ellipsized on one line instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            // The count is drawn as plain digits, for example "0" for an empty category, in a
            // small muted style.
            Text(
                text = "$count",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                lineHeight = 11.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
