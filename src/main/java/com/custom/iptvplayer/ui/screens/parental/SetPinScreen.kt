/*
 * Keeps the PIN form in local remembered state and delegates checks and storage to PinManager.
 * Whether a PIN exists comes from the hasPinSet flow, and that decides the title, the current-PIN
 * field and the clear button. Save and Clear each launch a coroutine on the composition scope; it
 * checks the inputs and then sets a single message line. Any edit to a field clears that message,
 * so an old result does not stay beside new input.
 */
package com.custom.iptvplayer.ui.screens.parental

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.util.PinManager
import kotlinx.coroutines.launch

/**
 * Sets, changes or clears the parental PIN. Changing or clearing a PIN asks for the current one
 * first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetPinScreen(
    pinManager: PinManager,
    onBack: () -> Unit,
) {
    // Until the flow's first value arrives, the screen behaves as though no PIN is set.
    val hasPinSet by pinManager.hasPinSet.collectAsState(initial = false)
    // The three input fields and the message are held with remember, not rememberSaveable.
    var current by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so its coroutines are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (hasPinSet) "Change PIN" else "Set PIN") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("The PIN guards locked categories.")
            // The current-PIN field appears only when a PIN exists. Every onChange also resets the
            // message.
            if (hasPinSet) PinField(current, "Current PIN") { current = it; message = null }
            PinField(newPin, "New PIN") { newPin = it; message = null }
            PinField(confirm, "Confirm PIN") { confirm = it; message = null }
            // The message line is present only after Save or Clear has set it.
            message?.let { Text(it) }
            Button(
                onClick = {
                    scope.launch {
                        // The checks run in order and stop at the first failure. For example, with
                        // a PIN set, the right current PIN, new "1234" and confirm "1243", the
                        // result is "don't match". On success all three fields are emptied.
                        message = when {
                            // When no PIN is set, && stops before verifyPin, so no current PIN is
                            // needed.
                            hasPinSet && !pinManager.verifyPin(current) -> "Wrong current PIN."
                            // Only emptiness is checked here, so any digit string of length one or
                            // more passes; for example, "7" is accepted.
                            newPin.isEmpty() -> "Enter a new PIN."
                            // The match is exact string equality on the digit-filtered values.
                            newPin != confirm -> "The PINs don't match."
                            else -> { pinManager.setPin(newPin); current = ""; newPin = ""; confirm = ""; "PIN saved." }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save PIN") }
            // Clearing needs the current PIN. On success only the current field is emptied, and
            // the new and confirm fields keep what was typed.
            if (hasPinSet) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Clear asks verifyPin before calling clearPin, so a wrong PIN leaves
                            // the stored PIN untouched.
                            message = if (pinManager.verifyPin(current)) {
                                pinManager.clearPin(); current = ""; "PIN cleared."
                            } else "Wrong current PIN."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Clear PIN") }
            }
        }
    }
}

/** A digits-only, hidden PIN field. */
@Composable
private fun PinField(value: String, label: String, onChange: (String) -> Unit) {
    // Every non-digit is dropped from each input, pasted text included, so "12a3" becomes "123".
    // The number-password keyboard and the dot masking apply to all three fields.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit)) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}
