package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

// Tunes the channel when the cell is already selected, otherwise selects the cell.
internal class EpgCellClick(private val isSel: Boolean, private val onSelectChannel: (Channel) -> Unit, private val row: EpgRow, private val program: EpgProgram, private val selectedState: MutableState<Pair<Channel, EpgProgram>?>) : () -> Unit {
    override fun invoke() {
        // A click on the cell that is already selected tunes its channel and leaves the selection
        // as it is.
        if (isSel) onSelectChannel(row.channel)
        else {
            // Any earlier selection is replaced, so at most one cell is selected at a time.
            selectedState.value = row.channel to program
        }
    }
}
