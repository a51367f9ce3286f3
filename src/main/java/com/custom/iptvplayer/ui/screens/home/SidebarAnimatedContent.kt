/*
 * Draws the sidebar's animated content as a row holding CategorySidebar, fed from the current
 * category, count, selection and lock states, and followed by a vertical divider. Choosing a
 * category or the favorites entry goes through handler objects that share the view model and the
 * sidebarOpen state. Long presses go straight to onLongPressCategory.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.custom.iptvplayer.data.model.Category

internal class SidebarAnimatedContent(
    private val onLongPressCategory: (String) -> Unit,
    private val categoryListState: LazyListState,
    private val categories: State<List<Category>>,
    private val categoryCounts: State<Map<String, Int>>,
    private val favoriteCount: State<Int>,
    private val selectedCategoryId: State<String?>,
    private val lockedCategoryIds: State<Set<String>>,
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val viewModel: HomeViewModel,
    private val sidebarOpen: MutableState<Boolean>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * Each State's value is read inside this composable, so the sidebar recomposes whenever any of
     * them changes.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Row {
            CategorySidebar(
                categories = categories.value,
                selectedCategoryId = selectedCategoryId.value,
                counts = categoryCounts.value,
                favoriteCount = favoriteCount.value,
                lockedCategoryIds = lockedCategoryIds.value,
                onSelect = CategorySelectHandler(onRequestUnlock, viewModel, lockedCategoryIds, sidebarOpen),
                onSelectFavorites = SelectFavoritesAndClose(viewModel, sidebarOpen),
                onLongPress = onLongPressCategory,
                listState = categoryListState
            )
            VerticalDivider()
        }
    }
}
