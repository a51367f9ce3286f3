/*
 * Shows a modal PIN prompt that gates one action. The typed digits are checked by
 * PinManager.verifyPin in a coroutine. Only a match flips a remembered flag, and that flag makes
 * composition run onUnlocked once through LaunchedEffect. A miss clears the field and shows an
 * error, which disappears again on the next keystroke.
 */
package com.custom.iptvplayer.ui.screens.parental

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.custom.iptvplayer.util.PinManager
import kotlinx.coroutines.launch

/**
 * Asks for the parental PIN. Only a PIN that [PinManager.verifyPin] accepts calls [onUnlocked];
 * a wrong one says so and leaves the dialog open.
 */
@Composable
fun UnlockPinDialog(
    pinManager: PinManager,
    onUnlocked: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed PIN lives only in this composition and is emptied after a wrong attempt, so the
    // next try starts blank.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only from the coroutine after a successful check and never reset. Once true, the
    // LaunchedEffect keyed on Unit fires onUnlocked a single time for as long as this dialog stays
    // in composition.
    var verified by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The gated action runs from composition, on the main thread, once the PIN checked out.
    if (verified) LaunchedEffect(Unit) { onUnlocked() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enter PIN") },
        text = {
            Column {
                Text("This content is locked.")
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it; error = null },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // verifyPin is called inside launch, so a slow check does not block the click
                    // handler. Each tap starts its own check. On failure the error text is set and
                    // the field is emptied.
                    if (pinManager.verifyPin(pin)) verified = true else { error = "Wrong PIN."; pin = "" }
                }
            }) { Text("Unlock") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
