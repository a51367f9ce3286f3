/*
 * Callback that writes false into the shared tvOnPhone state, the opposite of ShowTvOnPhoneAction.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class HideTvOnPhoneAction(private val tvOnPhone: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        tvOnPhone.value =
            false
    }
}
