/*
 * Wraps a Material icon button around the Close icon and passes [onClick] straight through,
 * keeping no state of its own.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** An "×" icon button described as "Close". */
@Composable
internal fun CloseButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.Close, "Close")
    }
}
