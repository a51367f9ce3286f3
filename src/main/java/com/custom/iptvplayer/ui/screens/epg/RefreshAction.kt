/*
 * When invoked, asks the EPG guide view model to refresh.
 */
package com.custom.iptvplayer.ui.screens.epg

internal class RefreshAction(private val viewModel: EpgGuideViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
