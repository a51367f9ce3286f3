/*
 * Collects a form for one of two playlist sources, chosen by a tab, and hands it to
 * AddPlaylistViewModel; the view model's state flow then drives the screen. Loading swaps the Add
 * button for a spinner, and Error prints its message under the fields. Success resets the view
 * model and then calls onPlaylistAdded. Field values are held in remembered state, so switching
 * tabs hides, but keeps, what was typed in the other tab.
 */
package com.custom.iptvplayer.ui.screens.playlists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.ui.screens.onboarding.AddPlaylistUiState
import com.custom.iptvplayer.ui.screens.onboarding.AddPlaylistViewModel

/**
 * Adds an M3U playlist (name, URL, optional EPG URL) or an Xtream account (name, server, user,
 * password). Success hands over to [onPlaylistAdded]; errors show under the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddPlaylistScreen(
    viewModel: AddPlaylistViewModel,
    onPlaylistAdded: () -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // 0 selects the M3U form and 1 the Xtream form. This value decides both which fields are shown
    // and which view model method the Add button calls.
    var tab by remember { mutableIntStateOf(0) }
    // Every field is passed to the view model exactly as typed, untrimmed; this screen does no
    // checking of its own.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // Keyed on the whole state, so the effect restarts on every state change but acts only when
    // the new state is Success.
    LaunchedEffect(state) {
        if (state is AddPlaylistUiState.Success) {
            // Back to Idle first, so returning to this screen does not leave again at once.
            viewModel.resetState()
            onPlaylistAdded()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add playlist") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("M3U URL") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Xtream Codes") })
            }
            // The name field sits outside the tab switch, so the same value is sent whichever form
            // is submitted.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            if (tab == 0) {
                // The M3U fields exist in composition only while tab 0 is selected, but their
                // values survive in the remembered state above.
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Playlist URL") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                OutlinedTextField(epgUrl, { epgUrl = it }, Modifier.fillMaxWidth(), label = { Text("EPG URL (optional)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            } else {
                // The Xtream fields are shown only on tab 1; their values are kept while the M3U
                // tab is shown.
                OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Server") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            }
            (state as? AddPlaylistUiState.Error)?.let {
                // Shown only while the state is Error; any later state change removes it.
                Text(it.message, color = MaterialTheme.colorScheme.error)
            }
            // While loading there is no Add button at all, so a second submission cannot start
            // until the state leaves Loading.
            if (state is AddPlaylistUiState.Loading) {
                CircularProgressIndicator()
            } else {
                // An M3U submission passes epgUrl even when it is empty. An Xtream submission
                // passes server, username and password as typed.
                Button(
                    onClick = {
                        if (tab == 0) viewModel.addM3U(name, url, epgUrl)
                        else viewModel.addXtream(name, server, username, password)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Add") }
            }
        }
    }
}
