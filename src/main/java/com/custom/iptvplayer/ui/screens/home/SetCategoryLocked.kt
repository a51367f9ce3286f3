/*
 * Locks or unlocks each named category in list order through pinManager.
 */
package com.custom.iptvplayer.ui.screens.home

suspend fun HomeViewModel.setCategoryLocked(ids: List<String>, locked: Boolean) {
    ids.forEach { pinManager.setCategoryLocked(it, locked) }
}
