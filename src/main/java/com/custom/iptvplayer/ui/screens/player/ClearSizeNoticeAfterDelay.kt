/*
 * Waits 1.8 seconds, then clears the size notice; if no notice is showing it returns at once
 * without waiting.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearSizeNoticeAfterDelay(sizeNotice: MutableState<String?>) {
    if (sizeNotice.value != null) {
        delay(1800)
        sizeNotice.value = null
    }
}
