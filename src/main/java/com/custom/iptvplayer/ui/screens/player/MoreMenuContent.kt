/*
 * Fills a dropdown menu, inside a column scope, with player actions: reload, video size, mute,
 * full screen and, when allowed, opening the stream in another app. Each item first closes the
 * menu by clearing the shared moreMenu flag, then runs its action. Reload, size and open-elsewhere
 * run the caller's callbacks, mute goes to the view model, and full screen flips the caller's
 * state directly.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.MoreMenuContent(
    onReload: () -> Unit,
    onSize: () -> Unit,
    fullScreen: MutableState<Boolean>,
    canOpenElsewhere: Boolean,
    onOpenElsewhere: () -> Unit,
    moreMenu: MutableState<Boolean>,
    muted: State<Boolean>,
    viewModel: PlayerViewModel,
) {
    DropdownMenuItem(
        text = { Text("Reload stream") },
        leadingIcon = { Icon(Icons.Filled.Refresh, null) },
        onClick = {
            moreMenu.value = false
            onReload()
        },
    )
    DropdownMenuItem(
        text = { Text("Video size") },
        leadingIcon = { Icon(Icons.Filled.AspectRatio, null) },
        onClick = {
            moreMenu.value = false
            onSize()
        },
    )
    // Label and icon read muted on each recomposition: the text names the action (Unmute while
    // muted) while the icon shows the current state (speaker off while muted).
    DropdownMenuItem(
        text = { Text(if (muted.value) "Unmute" else "Mute") },
        leadingIcon = {
            Icon(
                if (muted.value) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                null,
            )
        },
        onClick = {
            moreMenu.value = false
            viewModel.toggleMute()
        },
    )
    DropdownMenuItem(
        text = { Text(if (fullScreen.value) "Exit full screen" else "Full screen") },
        leadingIcon = {
            Icon(
                if (fullScreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                null,
            )
        },
        onClick = {
            moreMenu.value = false
            fullScreen.value = !fullScreen.value
        },
    )
    // When canOpenElsewhere is false, the item is left out entirely rather than shown disabled.
    if (canOpenElsewhere) {
        DropdownMenuItem(
            text = { Text("Open elsewhere") },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, null) },
            onClick = {
                moreMenu.value = false
                onOpenElsewhere()
            },
        )
    }
}
