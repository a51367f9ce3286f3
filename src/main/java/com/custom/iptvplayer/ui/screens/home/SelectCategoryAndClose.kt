package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState

/** Selects a category and closes the sidebar. */
internal class SelectCategoryAndClose(
    private val viewModel: HomeViewModel,
    private val categoryId: String,
    private val sidebarOpen: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * CategorySelectHandler passes this to onRequestUnlock, so selection and closing are deferred
     * until that callback is invoked.
     */
    override operator fun invoke(): Unit {
        viewModel.selectCategory(categoryId)
        sidebarOpen.value = false
    }
}
