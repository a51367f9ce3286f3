/*
 * Renders the EPG guide for one navigation entry and wires its view model to select and back
 * handlers. Constructor dependencies are only forwarded, and the pending-unlock state is passed on
 * as the same object, so any writes to it are seen by every other holder.
 */
package com.custom.iptvplayer.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.ViewModelFactory
import com.custom.iptvplayer.ui.screens.epg.EpgGuideScreen
import com.custom.iptvplayer.ui.screens.epg.EpgGuideViewModel
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

// ═══════════════════════════════════════════════════════════════════
//  EPG Guide
// ═══════════════════════════════════════════════════════════════════

@OptIn(ExperimentalAnimationApi::class)
internal class EpgGuideDestination(
    private val factory        : ViewModelFactory,
    private val app            : IPTVApplication,
    private val context        : Context,
    private val playerViewModel: PlayerViewModel,
    private val navController  : NavHostController,
    private val pendingUnlock  : MutableState<Pair<String, () -> Unit>?>,
) : AnimatedDestination {

    /**
     * Called by the navigation host while this route is shown. The scope and entry are not read.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Under Navigation Compose the store owner is this back stack entry, so the same view
        // model is returned on every recomposition until the entry is popped. The factory is only
        // used to create the first one.
        val vm = viewModel<EpgGuideViewModel>(factory = factory)
        // The locked category ids are collected during composition, so a change to them recomposes
        // this call with a new handler. Until the flow emits, the set is empty.
        EpgGuideScreen(
            viewModel = vm,
            onSelect  = EpgGuideOnSelect(
                vm             = vm,
                app            = app,
                context        = context,
                playerViewModel= playerViewModel,
                navController  = navController,
                lockedCats     = app.pinManager.lockedCategoryIds.collectAsState(emptySet()),
                pendingUnlock  = pendingUnlock,
            ),
            onBack    = EpgGuideOnBack(navController),
        )
    }
}
