/*
 * Draws the shared back arrow used in settings top bars; a tap only calls onBack.
 */
package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The back arrow of a settings top bar. */
@Composable
internal fun TopBarBackButton(onBack: () -> Unit) {
    // Screen readers announce the arrow as "Back".
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}
