/*
 * Returns a handler that flips the shared full-screen flag on each call.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal fun ToggleFullScreenAction(fullScreen: MutableState<Boolean>): () -> Unit =
    { fullScreen.value = !fullScreen.value }
