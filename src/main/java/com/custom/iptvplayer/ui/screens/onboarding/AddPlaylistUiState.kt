/*
 * Models the add-playlist screen's states: idle, loading, success, or an error carrying a message.
 */
package com.custom.iptvplayer.ui.screens.onboarding

sealed class AddPlaylistUiState {
    object Idle : AddPlaylistUiState()
    object Loading : AddPlaylistUiState()
    data class Error(val message: String) : AddPlaylistUiState()
    object Success : AddPlaylistUiState()
}
