/*
 * Toggles a category's parental lock: without a PIN it only shows a hint, a locked category goes
 * to the unlock request, and an unlocked one is locked at once.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.State

/** Locks/unlocks [categoryId] (locking requires a PIN; unlocking prompts for it). */

internal suspend fun toggleCategoryLock(
    viewModel: HomeViewModel,
    toast: (String) -> Unit,
    categoryId: String,
    onRequestUnlock: (String, () -> Unit) -> Unit,
    lockedCategoryIds: State<Set<String>>,
) {
    if (!viewModel.hasPin()) {
        toast("Set a parental PIN in Settings first, then you can lock categories.")
        return
    }
    // Lock state comes from the caller's observed set rather than from the view model.
    val isLocked = categoryId in lockedCategoryIds.value
    if (isLocked) {
        onRequestUnlock(categoryId, UnlockCategoryAction(viewModel, categoryId, toast))
    } else {
        viewModel.setCategoryLocked(categoryId, true)
        toast("Category locked - the PIN is now needed to open it.")
    }
}
