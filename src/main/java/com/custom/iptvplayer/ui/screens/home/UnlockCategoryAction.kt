/*
 * Deferred unlock step that is passed to the unlock request callback; invoking it clears the
 * category's lock and confirms with a toast.
 */
package com.custom.iptvplayer.ui.screens.home

/** Unlocks [categoryId] and shows a confirmation toast. */

internal class UnlockCategoryAction(
    private val viewModel: HomeViewModel,
    private val categoryId: String,
    private val toast: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        viewModel.setCategoryLocked(categoryId, false)
        toast("Category unlocked.")
    }
}
