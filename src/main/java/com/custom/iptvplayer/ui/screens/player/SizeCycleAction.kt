/*
 * Moves the view model to its next aspect mode. It stores the returned text as a notice and shows
 * the overlay.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class SizeCycleAction(
    private val viewModel: PlayerViewModel,
    private val sizeNotice: MutableState<String?>,
    private val showOverlay: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        sizeNotice.value = viewModel.cycleAspect()
        showOverlay.value = true
    }
}
