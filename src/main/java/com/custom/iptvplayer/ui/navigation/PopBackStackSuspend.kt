/*
 * Pops the back stack once when called from a coroutine, taking a coroutine scope as its argument.
 */
package com.custom.iptvplayer.ui.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class PopBackStackSuspend(private val navController: NavHostController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}
