/*
 * Cancels a pending playlist deletion by clearing the shared confirmation state, without deleting
 * anything.
 */
package com.custom.iptvplayer.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Playlist

internal class DismissDeleteAction(private val confirmDelete: MutableState<Playlist?>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
    }
}
