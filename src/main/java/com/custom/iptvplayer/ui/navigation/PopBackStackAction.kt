/*
 * Wraps a single back-stack pop as a callable object for navigation callbacks.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) {
    operator fun invoke() {
        navController.popBackStack()
    }
}
