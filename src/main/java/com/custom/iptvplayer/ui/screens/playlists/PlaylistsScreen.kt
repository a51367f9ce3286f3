/*
 * Observes all playlist rows through the database's playlist DAO and renders them with
 * PlaylistListContent, which shares two holders with this screen: editing and confirmDelete.
 * Setting either holder to a playlist opens the matching dialog below the scaffold, and clearing
 * it closes that dialog. Deletion is carried out by ConfirmDeleteAction, while the edit dialog
 * writes the row itself in a coroutine.
 */
package com.custom.iptvplayer.ui.screens.playlists

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.ui.screens.onboarding.ConfirmDeleteAction
import com.custom.iptvplayer.ui.screens.onboarding.DismissDeleteAction
import com.custom.iptvplayer.ui.screens.onboarding.PlaylistListContent
import kotlinx.coroutines.launch

/** Lists every playlist: switch the active one, show it on home or not, edit, delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistsScreen(
    repository: PlaylistRepository,
    onAddPlaylist: () -> Unit,
    onBack: () -> Unit,
) {
    // Remembered per repository, so recomposition does not start a new query flow. The list is
    // empty until the flow's first emission.
    val playlists = remember(repository) { repository.db.playlistDao().observeAll() }
        .collectAsState(initial = emptyList())
    // Non-null while the edit dialog is open for that playlist. Save, Cancel and outside dismissal
    // all set it back to null.
    val editing = remember { mutableStateOf<Playlist?>(null) }
    // Non-null while the delete confirmation is open for that playlist. DismissDeleteAction and
    // ConfirmDeleteAction both receive this holder.
    val confirmDelete = remember { mutableStateOf<Playlist?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Playlists") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddPlaylist) { Icon(Icons.Default.Add, contentDescription = "Add playlist") }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            content = remember(repository) { PlaylistListContent(playlists, editing, scope, repository, confirmDelete, context) },
        )
    }

    confirmDelete.value?.let { target ->
        val dismiss = remember(target) { DismissDeleteAction(confirmDelete) }
        // The dismiss and confirm actions are remembered per target, so new objects are built only
        // when a different playlist is up for deletion.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Delete playlist?") },
            text = { Text("\"${target.name}\" and its channels will be removed.") },
            confirmButton = {
                TextButton(onClick = remember(target) { ConfirmDeleteAction(scope, confirmDelete, context, repository, target) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } },
        )
    }

    editing.value?.let { target ->
        var name by remember(target) { mutableStateOf(target.name) }
        // A missing EPG URL is edited as an empty field. On save it is trimmed and stored as null
        // when blank, so clearing the field removes the URL.
        var epgUrl by remember(target) { mutableStateOf(target.epgUrl.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("Edit playlist") },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(value = epgUrl, onValueChange = { epgUrl = it }, label = { Text("EPG URL") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        editing.value = null
                        scope.launch {
                            // The stored row is read again, so flags changed meanwhile are kept.
                            val dao = repository.db.playlistDao()
                            // If the playlist was deleted while the dialog was open, nothing is
                            // written.
                            val stored = dao.getById(target.id) ?: return@launch
                            // Only the name and EPG URL come from the dialog; every other field is
                            // taken from the freshly read row. For example, a name typed as "
                            // Sports " is saved as "Sports".
                            dao.update(stored.copy(name = name.trim(), epgUrl = epgUrl.trim().takeIf { it.isNotBlank() }))
                        }
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
        )
    }
}
