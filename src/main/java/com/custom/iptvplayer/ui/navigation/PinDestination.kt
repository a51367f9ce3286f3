/*
 * Shows the PIN setup screen backed by the application's PIN manager and returns to the previous
 * destination when it closes.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.screens.parental.SetPinScreen

/** Impostazione codice PIN. */
internal class PinDestination(
    private val app: IPTVApplication,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onBack pops one entry, so the screen that opened PIN setup is shown again.
        SetPinScreen(pinManager = app.pinManager, onBack = { navController.popBackStack() })
    }
}
