/*
 * Builds the app's settings screen as one scrolling column of list rows, two dialogs and a closing
 * notice. Rows for the PIN, hidden categories and TV channels only call the navigation lambdas the
 * caller passes in. The screen itself keeps only local Compose state: two dialog flags and a copy
 * of the player mode. The player mode is read once from the application's PlayerPrefs, and each
 * pick is written both to the prefs and to that local copy. PIN status comes from
 * pinManager.hasPinSet, collected as state.
 */
package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.util.PinManager
import com.custom.iptvplayer.util.PlayerPrefs

/**
 * The opt-in is required because TopAppBar belongs to the experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    pinManager: PinManager,
    onNavigateToPin: () -> Unit,
    onNavigateToFeatures: () -> Unit,
    onNavigateToHideCategories: () -> Unit,
    onBack: () -> Unit
) {
    // Until the flow emits its first value, the row reads "No PIN set", because collection starts
    // from false.
    val hasPinSet by pinManager.hasPinSet.collectAsState(initial = false)

    // The content lambda's padding reserves room for the top bar. The Column applies it before
    // fillMaxSize and verticalScroll so the first row is not drawn under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { TopBarBackButton(onBack) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // This row only reports status from hasPinSet; setting or clearing the PIN happens
            // wherever onNavigateToPin leads.
            ListItem(
                headlineContent = { Text("Security PIN") },
                supportingContent = {
                    Text(if (hasPinSet) "PIN is set" else "No PIN set")
                },
                leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                modifier = Modifier.clickable { onNavigateToPin() }
            )
            Divider()
            ListItem(
                headlineContent = { Text("Manage Hidden Categories") },
                supportingContent = { Text("Choose filter categories to hide") },
                leadingContent = { Icon(Icons.Default.FilterList, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                modifier = Modifier.clickable { onNavigateToHideCategories() }
            )
            Divider()
            // Tapping this row calls onNavigateToFeatures, not a callback named after channels, so
            // the destination is whatever the caller wires to that lambda.
            ListItem(
                headlineContent = { Text("TV Channels") },
                supportingContent = { Text("Manage which categories are shown on the TV screen") },
                leadingContent = { Icon(Icons.Default.Tv, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                modifier = Modifier.clickable { onNavigateToFeatures() }
            )
            Divider()
            // The flag lives in remember, so it survives recomposition but resets to false when
            // the screen leaves composition. Returning to the screen therefore never reopens the
            // guide.
            var showTvHelp by remember { mutableStateOf(false) }
            ListItem(
                headlineContent = { Text("TV Remote Guide") },
                supportingContent = { Text("How to use the remote for full-screen playback") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.Help, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                modifier = Modifier.clickable { showTvHelp = true }
            )
            Divider()

            // The dialog stays composed only while the flag is true. Both its button and a dismiss
            // request reset the flag through onDismiss.
            if (showTvHelp) {
                TvHelpDialog(onDismiss = { showTvHelp = false })
            }

            val context = LocalContext.current
            // remember has no key, so the application lookup runs once for this composition. The
            // cast throws ClassCastException if the application is not an IPTVApplication.
            val playerPrefs = remember {
                (context.applicationContext as IPTVApplication).playerPrefs
            }
            // The stored mode is copied into Compose state once. A change made to playerPrefs
            // elsewhere shows here only after the screen is composed afresh.
            var playerMode by remember { mutableIntStateOf(playerPrefs.mode) }
            var showPlayerPick by remember { mutableStateOf(false) }
            ListItem(
                headlineContent = { Text("Player") },
                supportingContent = {
                    // Any value other than COMPATIBILITY and EXTERNAL is labelled as the built-in player.
                    Text(PlayerPrefs.label(playerMode))
                },
                leadingContent = { Icon(Icons.Default.PlayCircle, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) },
                modifier = Modifier.clickable { showPlayerPick = true }
            )
            Divider()

            // The dialog has no confirm step. Picking a mode applies it immediately, and "Close"
            // or a dismiss request simply hides it.
            if (showPlayerPick) {
                AlertDialog(
                    onDismissRequest = { showPlayerPick = false },
                    confirmButton = { TextButton(onClick = { showPlayerPick = false }) { Text("Close") } },
                    title = { Text("Choose Player") },
                    text = {
                        Column {
                            // The three choices are fixed and always listed in this order. Each
                            // pair holds the mode constant and its display label from
                            // PlayerPrefs.label.
                            listOf(
                                PlayerPrefs.BUILT_IN to PlayerPrefs.label(PlayerPrefs.BUILT_IN),
                                PlayerPrefs.COMPATIBILITY to PlayerPrefs.label(PlayerPrefs.COMPATIBILITY),
                                PlayerPrefs.EXTERNAL to PlayerPrefs.label(PlayerPrefs.EXTERNAL)
                            ).forEach { (mode, label) ->
                                TextButton(onClick = {
                                    playerPrefs.mode = mode
                                    playerMode = mode
                                    showPlayerPick = false
                                }) {
                                    // The filled dot marks the entry equal to the local playerMode
                                    // copy. For example, after tapping COMPATIBILITY, that entry
                                    // gets "● " and the other two get "○ ".
                                    Text((if (playerMode == mode) "● " else "○ ") + label)
                                }
                            }
                        }
                    }
                )
            }

            // Version read from the installed package at runtime; empty when it cannot be read.
            val appVersion = remember {
                // runCatching turns any exception from the package lookup into null.
                // getOrNull().orEmpty() then maps both that null and a null versionName to "". The
                // row displays "" as "unknown".
                runCatching {
                    // The warning is suppressed because this two-argument getPackageInfo overload
                    // is deprecated on newer Android API levels in favour of the flags-object
                    // form.
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull().orEmpty()
            }

            // About: the running version and a note that the app is a player only.
            ListItem(
                headlineContent = { Text("Version") },
                supportingContent = { Text(appVersion.ifEmpty { "unknown" }) },
                leadingContent = { Icon(Icons.Default.Info, contentDescription = null) }
            )
            Divider()
            // The row's caption is static text. The only behaviour is handing the composable's
            // context to openVersionInfo on tap.
            ListItem(
                headlineContent = { Text("Get a version information") },
                supportingContent = { Text("github.com/example-dev") },
                leadingContent = { Icon(Icons.Default.Code, contentDescription = null) },
                modifier = Modifier.clickable { openVersionInfo(context) }
            )
            Divider()
            // Shown under the last row and not clickable.
            Text(
                text = "This app is a player only. It does not include or provide any channels, movies " +
                    "or series — you add your own playlist.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// One titled group of bulleted help lines.
@Composable
private fun HelpSection(title: String, lines: List<String>) {
    // The top padding of 14.dp separates each group from the previous group's last bullet. The
    // 4.dp bottom padding keeps the title close to its own lines.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp)
    )
    // Each line gets a "• " prefix, in list order. An empty list shows the title alone.
    lines.forEach { line ->
        Text(
            text = "• $line",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 3.dp)
        )
    }
}

// Guide to the TV remote keys and the handheld touch gestures.
@Composable
private fun TvHelpDialog(onDismiss: () -> Unit) {
    // The dialog holds no state of its own; whether it is shown is decided entirely by the
    // caller's flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Got it") } },
        title = { Text("Controls") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The sections always appear in this order, each a HelpSection of fixed strings.
                // The enclosing Column scrolls because the five groups together can exceed the
                // dialog's height.
                HelpSection("Movies & series", listOf(
                    "Up / Down: seek ±10s",
                    "Left / Right on the scrub bar: adjust by 1% (hold your place)",
                    "Select / OK: play / pause",
                    "Focus the speed button and press OK to cycle 0.5× → 1.5×",
                    "Menu / red: back",
                    "Magnifier button (at the speed row's right): open selection · search · filters"
                ))
                HelpSection("Live TV", listOf(
                    "Channel Up / Down: next / previous channel",
                    "On-screen numbers / keyboard: type a channel number (0.5s to jump)",
                    "Up / Down: previous / next channel (left list) · seek (right list)",
                    "Select / OK: open channel select / play the focused item",
                    "Long-press a channel: set the number that selects it (C5, N12…)"
                ))
                HelpSection("Touch gestures", listOf(
                    "Tap: show / hide the controls (with a channel list open: toggle the two lists)",
                    "Swipe up / down (video area): channel +1 / −1 — a live OSD shows the channel",
                    "Long-press (video area): pick a number from the pad and jump to that channel",
                    "Double-tap a side (first ~70%): seek −10s (←) / +10s (→); repeat for +20s / +40s",
                    "Double-tap the center: play / pause",
                    "Horizontal swipe: quick seek; on the right 30% jog up to the scrub bar (read under the thumb)",
                    "Swipe elsewhere: brightness (left) / volume (right) — live % indicator",
                    "Pinch: fit ⇄ cinema (fill) ⇄ 16:9 ⇄ stretch"
                ))
                HelpSection("Channel number choice", listOf(
                    "Keyboard / remote keys are the channel number typed",
                    "Numpad: 0-9 appends · . or , toggles color · / toggles category/false description · * category · + list · − number",
                    "Categories are numbered down the list (leading digits ignored) and are skipped while a number is typed",
                    "Pad letters: category initials (DSB dead sea · PYT Push IPTV) · number prefixes range letters (N = digit) · g = golden",
                    "Type then Enter / OK: jump to that channel",
                    "Colors (from the Line column): r g y b (multi) · c-d (-s) · / = aqua, ! = purple, . = white — equal colors on multiple channels jump through them",
                    "Shift-tap a color button (IPTV Pro): bind it once as a sticky filter",
                    "Long-press a channel: set the number that selects it"
                ))
                HelpSection("Keys to know", listOf(
                    "A almandine · S sapphire · D diamond · M amethyst · f finsm · h profit · t hook",
                    "n new arrivals · u updated (still-working channels drop to the bottom) · l alive",
                    "T today live · o ongoing broadcasts · z surround sound · v 4K / HD / SD",
                    "k scroll up · j scroll down"
                ))
            }
        }
    )
}
