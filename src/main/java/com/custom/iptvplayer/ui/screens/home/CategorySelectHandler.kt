/*
 * Routes a category choice: a null or unlocked id is selected at once and the sidebar closed,
 * while a locked id goes to onRequestUnlock with a SelectCategoryAndClose continuation.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CategorySelectHandler(
    private val onRequestUnlock: (String, () -> Unit) -> Unit,
    private val viewModel: HomeViewModel,
    private val lockedCategoryIds: State<Set<String>>,
    private val sidebarOpen: MutableState<Boolean>
) : (String?) -> Unit {
    override fun invoke(categoryId: String?) {
        // A null id skips the lock check.
        if (categoryId != null && lockedCategoryIds.value.contains(categoryId)) {
            onRequestUnlock(categoryId, SelectCategoryAndClose(viewModel, categoryId, sidebarOpen))
        } else {
            viewModel.selectCategory(categoryId)
            sidebarOpen.value = false
        }
    }
}
