/*
 * Shows the features screen, giving it the application's feature manager and a back action that
 * pops the navigation stack.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.screens.settings.FeaturesScreen

// ═══════════════════════════════════════════════════════════════════
//  Features
// ═══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalAnimationApi::class)
internal class FeaturesDestination(
    private val app            : IPTVApplication,
    private val navController  : NavHostController,
) : AnimatedDestination {

    /**
     * Required by AnimatedDestination. No arguments are read from the entry.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back removes the top back stack entry and returns to the destination shown beneath it.
        FeaturesScreen(
            featureManager = app.features,
            onBack         = { navController.popBackStack() },
        )
    }
}
