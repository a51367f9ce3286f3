/*
 * Inverts the shared sidebarOpen state that the sidebar's selection handlers also receive.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState

/** Toggles the category sidebar. */
internal class SidebarToggle(private val sidebarOpen: MutableState<Boolean>) : () -> Unit {
    
    override fun invoke() {
        sidebarOpen.value = !sidebarOpen.value
    }
}
