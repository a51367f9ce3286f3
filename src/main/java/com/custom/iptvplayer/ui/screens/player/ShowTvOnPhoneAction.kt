/*
 * Callback that writes true into the shared tvOnPhone state, the opposite of HideTvOnPhoneAction.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class ShowTvOnPhoneAction(private val tvOnPhone: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        tvOnPhone.value =
            true
    }
}
