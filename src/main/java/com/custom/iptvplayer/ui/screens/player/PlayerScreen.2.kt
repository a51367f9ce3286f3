package com.custom.iptvplayer.ui.screens.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

// Lets the user pick an audio or subtitle track, or turn subtitles off.
@Composable
private fun TracksDialog(
    player: ExoPlayer,
    onPicked: (trackType: String, trackId: String, label: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from the player's current tracks, then replaced by the listener, so the dialog
    // redraws when tracks arrive while it is open.
    var tracks by remember { mutableStateOf(player.currentTracks) }
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) {
                tracks = t
            }
        }
        player.addListener(l)
        // Removes the listener when the dialog leaves composition, so it stops writing into state
        // nobody reads.
        onDispose { player.removeListener(l) }
    }
    val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
    val text = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSupported }
    // Subtitles count as off when the text type is disabled or no supported text track is
    // selected, so "Off" is also checked when nothing was ever chosen.
    val subtitlesOff =
        player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ||
            text.none { g -> (0 until g.length).any { g.isTrackSelected(it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Audio and subtitles") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // An empty group list means the player has not reported tracks yet.
                if (tracks.groups.isEmpty()) {
                    Text(
                        "Still loading - try again in a moment.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text("Audio", style = MaterialTheme.typography.titleSmall)
                var n = 0
                // Counts tracks across all audio groups, so zero tracks also shows this note once
                // groups exist.
                if (tracks.groups.isNotEmpty() && audio.sumOf { it.length } <= 1) {
                    Text(
                        "This video has one audio track.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                for (g in audio) {
                    for (i in 0 until g.length) {
                        // Numbering runs across groups and starts at 1; two groups of two tracks
                        // give 1 to 4, used for the "Track n" fallback.
                        val num = ++n
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Clearing audio overrides first leaves exactly one, and re-enabling
                            // the type undoes an earlier disable.
                            RadioButton(
                                selected = g.isTrackSelected(i),
                                onClick = {
                                    val label = trackLabel(g.getTrackFormat(i), num)
                                    player.trackSelectionParameters = player
                                        .trackSelectionParameters
                                        .buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                        .addOverride(TrackSelectionOverride(g.mediaTrackGroup, i))
                                        .build()
                                    onPicked("audio", g.mediaTrackGroup.id, label)
                                    onDismiss()
                                }
                            )
                            Text(trackLabel(g.getTrackFormat(i), num))
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Subtitles", style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabling the text type also drops any text override; the empty id marks
                    // "off" for the callback.
                    RadioButton(
                        selected = subtitlesOff,
                        onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                .build()
                            onPicked("text", "", "Subtitles: off")
                            onDismiss()
                        }
                    )
                    Text("Off")
                }
                if (text.isEmpty()) {
                    Text(
                        "No subtitles came with this video.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                var s = 0
                for (g in text) {
                    for (i in 0 until g.length) {
                        val num = ++s
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Guarded by the off state, so no track appears checked alongside
                            // "Off" when the type is disabled.
                            RadioButton(
                                selected = !subtitlesOff && g.isTrackSelected(i),
                                onClick = {
                                    val label = trackLabel(g.getTrackFormat(i), num)
                                    player.trackSelectionParameters = player
                                        .trackSelectionParameters
                                        .buildUpon()
                                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        .addOverride(TrackSelectionOverride(g.mediaTrackGroup, i))
                                        .build()
                                    onPicked("text", g.mediaTrackGroup.id, label)
                                    onDismiss()
                                }
                            )
                            Text(trackLabel(g.getTrackFormat(i), num))
                        }
                    }
                }
            }
        }
    )
}

private fun trackLabel(f: Format, n: Int): String {
    // Blank and "und" (undetermined) codes are dropped; the name uses the device's default locale.
    val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
        ?.let { Locale(it).displayLanguage }
    // Six or more channels, such as 5.1, counts as surround; an unknown count is negative.
    val ch = if (f.channelCount >= 6) "surround" else null
    // distinct() stops a label equal to the language name from repeating. Label "Director",
    // English, 6 channels gives "Director · English · surround"; with nothing known, "Track 3".
    return listOfNotNull(f.label?.takeIf { it.isNotBlank() }, lang, ch)
        .distinct()
        .joinToString(" · ")
        .ifBlank { "Track $n" }
}
