/*
 * Passed by CategorySelectHandler to onRequestUnlock as the continuation for a locked category,
 * carrying the id it must select.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState

/** Selects a category and closes the sidebar. */
internal class SelectCategoryAndClose(
    private val viewModel: HomeViewModel,
    private val categoryId: String,
    private val sidebarOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        viewModel.selectCategory(categoryId)
        sidebarOpen.value = false
    }
}
