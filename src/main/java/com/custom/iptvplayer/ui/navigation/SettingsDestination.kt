/*
 * Shows the settings screen and turns its navigation requests into route changes. Three callbacks
 * push the PIN, features and hide-categories routes, and back pops the stack. The application's
 * PIN manager is passed straight through.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.screens.settings.SettingsScreen

// ═══════════════════════════════════════════════════════════════════
//  Settings
// ═══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalAnimationApi::class)
internal class SettingsDestination(
    private val app           : IPTVApplication,
    private val navController : NavHostController,
) : AnimatedDestination {

    /**
     * The entry and scope go unused.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // These route strings must match destinations registered in the navigation graph.
        // Navigation throws IllegalArgumentException when navigate gets a route it cannot find.
        SettingsScreen(
            pinManager       = app.pinManager,
            onNavigateToPin  = { navController.navigate("set_pin") },
            onNavigateToFeatures = { navController.navigate("features") },
            onNavigateToHideCategories = { navController.navigate("hide_categories") },
            onBack           = { navController.popBackStack() },
        )
    }
}
