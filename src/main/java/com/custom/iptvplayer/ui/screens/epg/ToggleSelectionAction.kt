/*
 * Handles a press on a program cell. If isSel was true when the action was built, the row's
 * channel goes to onSelectChannel. Otherwise the shared selected state is set to this row's
 * channel and program.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

internal class ToggleSelectionAction(
    private val isSel: Boolean,
    private val onSelectChannel: (Channel) -> Unit,
    private val row: EpgRow,
    private val program: EpgProgram,
    private val selected: MutableState<Pair<Channel, EpgProgram>?>
) : () -> Unit {
    override fun invoke() {
        if (isSel) onSelectChannel(row.channel)
        else selected.value = row.channel to program
    }
}
