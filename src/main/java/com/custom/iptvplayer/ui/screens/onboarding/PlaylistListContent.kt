/*
 * Supplies the lazy-list content for a playlist screen: a header, then one row per playlist with a
 * divider under each. The edit and delete callbacks only store the tapped playlist in caller-owned
 * state, while switch and toggle launch repository calls on the given scope.
 */
package com.custom.iptvplayer.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.repository.PlaylistRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlaylistListContent(
    private val playlists: State<List<Playlist>>,
    private val editing: MutableState<Playlist?>,
    private val scope: CoroutineScope,
    private val repository: PlaylistRepository,
    private val confirmDelete: MutableState<Playlist?>,
    private val context: Context,
) : (LazyListScope) -> Unit {

    /**
     * Runs each time the list content is built and reads playlists.value afresh, so rows follow
     * the current state.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item { PlaylistListHeader() }
        // Keys are playlist ids, so ids must be unique and rows keep their identity when the list
        // reorders.
        listScope.items(
            playlists.value,
            key = { it.id },
        ) { playlist ->
            PlaylistRow(
                playlist,
                remember(playlist) { { editing.value = playlist } },
                onSwitch = {
                    scope.launch { repository.switchActive(playlist.id) }
                },
                onDelete = remember(playlist) { { confirmDelete.value = playlist } },
                onToggle = { enabled ->
                    scope.launch {
                        // A non-null result is an error message for the user
                        val errorMessage = repository.setEnabled(playlist.id, enabled)
                        // A null result means success and shows nothing.
                        if (errorMessage != null) {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                },
            )
            // Appears after every row, including the last.
            HorizontalDivider()
        }
    }
}
