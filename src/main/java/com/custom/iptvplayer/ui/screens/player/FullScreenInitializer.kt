/*
 * Each call returns a new state object for a full-screen flag, starting at true.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FullScreenInitializer : () -> MutableState<Boolean> {

    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}
