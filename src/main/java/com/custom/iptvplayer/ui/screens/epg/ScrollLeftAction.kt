/*
 * Starts an animated scroll back by threeHoursPx in the given coroutine scope, so the caller does
 * not wait.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollLeftAction(private val scope: CoroutineScope, private val scroll: ScrollState, private val threeHoursPx: Int) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The target is clamped at 0: value 500 with threeHoursPx 800 scrolls to 0.
            scroll.animateScrollTo((scroll.value - threeHoursPx).coerceAtLeast(0))
        }
    }
}
