/*
 * Validates playlist form input, calls the repository on viewModelScope, and publishes progress
 * through a single StateFlow of AddPlaylistUiState. Both add methods trim their input, reject
 * blank fields with an Error, switch to Loading, then set Success or Error from the Result the
 * repository returns. resetState puts the flow back to Idle, for example once the UI has reacted
 * to Success or Error.
 */
package com.custom.iptvplayer.ui.screens.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.custom.iptvplayer.data.repository.PlaylistRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AddPlaylistViewModel(
    private val repository: PlaylistRepository
) : ViewModel() {

    private val _state = MutableStateFlow<AddPlaylistUiState>(AddPlaylistUiState.Idle)
    val state: StateFlow<AddPlaylistUiState> = _state

    fun addM3U(rawName: String, rawUrl: String, epgUrl: String?) {
        // Ignores a new submission while a request is in flight, so a double tap doesn't start a
        // second repository call.
        if (_state.value is AddPlaylistUiState.Loading) return

        val name = rawName.trim()
        val url = rawUrl.trim()

        if (name.isBlank() || url.isBlank()) {
            _state.value = AddPlaylistUiState.Error("Name and URL are required.")
            return
        }

        _state.value = AddPlaylistUiState.Loading
        viewModelScope.launch {
            // A blank or whitespace-only EPG URL is passed on as null, so "  " becomes null.
            repository.addM3UPlaylist(
                name = name,
                url = url,
                epgUrl = epgUrl?.trim()?.takeIf { it.isNotBlank() }
            ).fold(
                onSuccess = { _state.value = AddPlaylistUiState.Success },
                onFailure = {
                    _state.value = AddPlaylistUiState.Error(
                        it.message ?: "Failed to load playlist."
                    )
                }
            )
        }
    }

    fun addXtream(rawName: String, rawServer: String, rawUsername: String, password: String) {
        if (_state.value is AddPlaylistUiState.Loading) return

        val name = rawName.trim()
        val server = rawServer.trim()
        val username = rawUsername.trim()

        // The password is checked for blank but not trimmed, so leading and trailing spaces are
        // sent as typed.
        if (name.isBlank() || server.isBlank() || username.isBlank() || password.isBlank()) {
            _state.value = AddPlaylistUiState.Error("All fields are required.")
            return
        }

        _state.value = AddPlaylistUiState.Loading
        viewModelScope.launch {
            repository.addXtreamPlaylist(name, server, username, password).fold(
                onSuccess = { _state.value = AddPlaylistUiState.Success },
                onFailure = {
                    _state.value = AddPlaylistUiState.Error(
                        it.message ?: "Xtream login failed."
                    )
                }
            )
        }
    }

    fun resetState() { _state.value = AddPlaylistUiState.Idle }
}
