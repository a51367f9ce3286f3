package com.custom.iptvplayer.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * One route's content, called with the scope and back stack entry that navigation-compose's
 * composable() hands its content.
 */
internal interface AnimatedDestination {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}
