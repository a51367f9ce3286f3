/*
 * Lets the user mark categories of the active playlist as hidden, one content type at a time. The
 * active playlist id and the selected type key three repository flows: all categories, the hidden
 * rows and per-category counts. These flows are rebuilt when either key changes and are collected
 * into state. A trimmed filter narrows the categories into the list on screen. Row clicks,
 * checkboxes and both bulk buttons all write through one local helper, and the screen shows a new
 * hidden state only after the observed flow emits again.
 */
package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.PlaylistRepository

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Per-playlist category hiding editor. Pick a type, then toggle which categories of the active
 * playlist are hidden. A name filter narrows the list; the buttons act on the filtered list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HideCategoriesScreen(
    playlistRepository: PlaylistRepository,
    channelRepository: ChannelRepository,
    onBack: () -> Unit,
) {
    // Starts as null until the flow emits, so the first frames render as if no playlist existed
    // and the flows below fall back to their empty values.
    val active by playlistRepository.activePlaylist.collectAsState(initial = null)
    var type by remember { mutableStateOf(ContentType.LIVE) }
    // Case-insensitive filter on category names.
    var filter by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Null whenever no playlist is active; it serves both as a remember key for the flows and as
    // the guard in setHidden.
    val playlistId = active?.id

    // All categories of the active playlist for the selected type.
    val categories by remember(playlistId, type) {
        // Remembered on playlistId and type so a new flow is built only when one of them changes;
        // without the remember, each recomposition would create and re-subscribe a fresh flow.
        if (playlistId == null) flowOf(emptyList()) else channelRepository.observeAllCategories(playlistId, type)
    }.collectAsState(initial = emptyList())

    // Reduced to a set of category ids so the per-row and per-button membership checks are set
    // lookups rather than scans over the hidden rows.
    val hiddenIds by remember(playlistId, type) {
        if (playlistId == null) flowOf(emptySet())
        else channelRepository.observeHidden(playlistId, type).map { list -> list.map { it.categoryId }.toSet() }
    }.collectAsState(initial = emptySet())

    // Maps category id to its total, for example a row with id "7" and total 42 becomes 7 to 42;
    // categories with no row here get no count line.
    val counts by remember(playlistId, type) {
        if (playlistId == null) flowOf(emptyMap())
        else channelRepository.observeAllCategoryCounts(playlistId, type).map { list -> list.associate { it.categoryId to it.total } }
    }.collectAsState(initial = emptyMap())

    // The categories on screen: all of them for a blank filter, the matching ones otherwise.
    val filtering = filter.trim()
    // Matching uses the trimmed text, so the input "  news " still matches "World News", while the
    // text field keeps showing the raw input.
    val shown = remember(categories, filtering) {
        if (filtering.isEmpty()) categories
        else categories.filter { it.name.contains(filtering, ignoreCase = true) }
    }
    // Returns without writing while no playlist is active; otherwise the write runs in the
    // composition's coroutine scope, so it is cancelled if the screen leaves composition before it
    // finishes.
    fun setHidden(ids: Collection<String>, hide: Boolean) {
        val playlist = playlistId ?: return
        scope.launch { channelRepository.setHidden(playlist, type, ids, hide) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(active?.name ?: "Playlist") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().imePadding()) {
            // The selected index is the enum ordinal, so tabs appear in ContentType.entries order
            // and the highlighted tab follows type.
            TabRow(selectedTabIndex = type.ordinal) {
                ContentType.entries.forEach { entry ->
                    Tab(
                        selected = type == entry,
                        onClick = { type = entry },
                        text = { Text(entry.label()) },
                    )
                }
            }

            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                label = { Text("Filter categories …") },
                singleLine = true,
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                ),
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "${hiddenIds.size} of ${categories.size} hidden",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                // Enabled only while a filter is typed and at least one shown category is still
                // visible, so this button never hides every category with an empty filter.
                OutlinedButton(onClick = { setHidden(shown.map { it.categoryId }, true) }, enabled = filtering.isNotEmpty() && shown.any { it.categoryId !in hiddenIds }) {
                    Text("Hide all ${shown.size}")
                }
                // Unlike the hide button, this also works with an empty filter, where it un-hides
                // every listed category of the type.
                TextButton(onClick = { setHidden(shown.map { it.categoryId }, false) }, enabled = shown.any { it.categoryId in hiddenIds }) {
                    // Names the trimmed filter, so the input "news " gives "Show all news".
                    Text(if (filtering.isEmpty()) "Show all" else "Show all $filtering")
                }
            }

            when {
                // Only the first true branch renders: with no playlist the categories are empty
                // too, and checking active first keeps the more specific message.
                active == null -> Text("Add a playlist first.", modifier = Modifier.padding(16.dp))
                categories.isEmpty() -> Text("No categories here.", modifier = Modifier.padding(16.dp))
            }

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keyed by category id so each row keeps its identity when the filter shrinks the
                // list or the categories flow re-emits.
                items(shown, key = { it.categoryId }) { category ->
                    val hidden = category.categoryId in hiddenIds
                    // A click anywhere on the row flips it, using the hidden value read in this
                    // composition.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { setHidden(listOf(category.categoryId), !hidden) }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (hidden) "Hidden" else "Shown",
                            tint = if (hidden) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(20.dp),
                        )
                        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(
                                text = category.name,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = if (hidden) FontWeight.Light else FontWeight.Normal,
                            )
                            // Categories missing from counts get no second line instead of a zero.
                            counts[category.categoryId]
                                ?.let { count ->
                                    Text("$count items", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                        }
                        // Checked means shown, the inverse of hidden; the callback ignores the new
                        // value and toggles from the current hidden state, just like a row click.
                        Checkbox(checked = !hidden, onCheckedChange = { setHidden(listOf(category.categoryId), !hidden) })
                    }
                }
            }
        }
    }
}
