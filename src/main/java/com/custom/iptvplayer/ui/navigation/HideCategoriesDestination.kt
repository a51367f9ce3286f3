/*
 * Shows the screen for hiding categories. It passes the application's playlist and channel
 * repositories straight in, with no view model, along with a back action that pops the navigation
 * stack.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.screens.settings.HideCategoriesScreen

// ═══════════════════════════════════════════════════════════════════
//  Hide Categories
// ═══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalAnimationApi::class)
internal class HideCategoriesDestination(
    private val app            : IPTVApplication,
    private val navController  : NavHostController,
) : AnimatedDestination {

    /**
     * Nothing is read from the entry or the animation scope.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The repositories are read from the application object on each composition and handed
        // over unchanged.
        HideCategoriesScreen(
            playlistRepository = app.playlistRepository,
            channelRepository  = app.channelRepository,
            onBack             = { navController.popBackStack() },
        )
    }
}
