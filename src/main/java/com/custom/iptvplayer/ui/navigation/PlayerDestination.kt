/*
 * Shows the player screen for the PlayerViewModel shared with other destinations, so it plays
 * whatever they loaded before navigating here.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.ui.screens.player.PlayerScreen
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

/** Schermata di riproduzione. */
internal class PlayerDestination(
    private val playerViewModel: PlayerViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model is passed in rather than created here, so this destination does not own
        // its lifetime; back pops one entry.
        PlayerScreen(
            viewModel = playerViewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
