/*
 * Starts an animated scroll forward by threeHoursPx in the given coroutine scope, so the caller
 * does not wait.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollRightAction(private val scope: CoroutineScope, private val scroll: ScrollState, private val threeHoursPx: Int) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The target is capped at maxValue: value 900, step 800 and maxValue 1200 give 1200
            // instead of 1700.
            scroll.animateScrollTo((scroll.value + threeHoursPx).coerceAtMost(scroll.maxValue))
        }
    }
}
