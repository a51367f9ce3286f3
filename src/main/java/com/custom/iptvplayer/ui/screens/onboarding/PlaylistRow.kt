/*
 * Provides the playlist screen's explanatory header and its row. The row holds no state: it shows
 * the fields of [playlist] and reports each action through a callback. A tap on the row and the
 * Switch button both call [onSwitch]. The show-on-home switch mirrors isEnabled and hands the
 * requested value to [onToggle], so it moves only once the caller supplies an updated playlist.
 */
package com.custom.iptvplayer.ui.screens.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Playlist
import java.text.DateFormat
import java.util.Date

/** Explains the row controls above the playlist list. */
@Composable
internal fun PlaylistListHeader() {
    // The header explains the difference between the active playlist and the show-on-home switch,
    // which the rows alone do not make clear.
    Text(
        text = "Tap a playlist to make it active. \"Show on home\" includes it when all playlists are shown together.",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp),
    )
}

/**
 * One playlist: name, type and account details, the active mark or a switch button, the
 * show-on-home toggle, edit and delete.
 */
@Composable
internal fun PlaylistRow(
    playlist: Playlist,
    onEdit: () -> Unit,
    onSwitch: () -> Unit,
    onDelete: () -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    // The whole row calls [onSwitch], so a tap anywhere outside the buttons and the switch makes
    // this playlist active.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSwitch).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the details column the width left by the trailing controls.
        Column(modifier = Modifier.weight(1f)) {
            Text(playlist.name, style = MaterialTheme.typography.titleMedium)
            // The type is shown by its enum constant name.
            Text(playlist.type.name, style = MaterialTheme.typography.labelSmall)
            // Account details come from the provider; 0 means it did not say.
            playlist.expiresAt?.takeIf { it > 0 }?.let {
                // expiresAt is read as epoch milliseconds and formatted in the device locale's
                // default date style.
                Text("Expires ${DateFormat.getDateInstance().format(Date(it))}", style = MaterialTheme.typography.labelSmall)
            }
            // maxConnections is non-null, so only the > 0 check decides whether the line appears.
            playlist.maxConnections.takeIf { it > 0 }?.let {
                Text("Max connections: $it", style = MaterialTheme.typography.labelSmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show on home", style = MaterialTheme.typography.labelMedium)
                // checked follows playlist.isEnabled. onToggle receives the new value, and the
                // control stays put until the caller passes in a playlist with the new value.
                Switch(
                    checked = playlist.isEnabled,
                    onCheckedChange = onToggle,
                    modifier = Modifier.padding(start = 8.dp).semantics { contentDescription = "Show ${playlist.name} on home" },
                )
            }
        }
        // The active playlist shows a check mark instead of a Switch button.
        if (playlist.isActive) {
            Icon(Icons.Default.CheckCircle, contentDescription = "Active")
        } else {
            // This button calls the same [onSwitch] as a tap on the row.
            TextButton(onClick = onSwitch) { Text("Switch") }
        }
        // The edit description includes the playlist name, so a screen reader can tell the rows'
        // buttons apart.
        IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit ${playlist.name}") }
        // The delete button calls [onDelete] directly, with no confirmation in this row.
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete ${playlist.name}") }
    }
}
