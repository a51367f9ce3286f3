/*
 * Deletes the confirmed playlist: it clears the shared confirmation state, then deletes the
 * playlist in the given scope and shows a toast with either success or the error message.
 */
package com.custom.iptvplayer.ui.screens.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.repository.PlaylistRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmDeleteAction(private val scope: CoroutineScope, private val confirmDelete: MutableState<Playlist?>, private val context: Context, private val repository: PlaylistRepository, private val target: Playlist) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the confirmation closes at once rather than after the
        // deletion finishes.
        confirmDelete.value = null

        scope.launch {
            // runCatching turns a thrown error into a failure result, which becomes the toast
            // text.
            val result = runCatching { repository.delete(target) }
            val msg = result.fold(
                onSuccess = { "\"${target.name}\" deleted" },
                onFailure = { e ->
                    "Couldn't delete \"${target.name}\": ${e.message ?: "please try again"}"
                },
            )
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
