package com.custom.iptvplayer.ui.screens.epg

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram

/** One row in the guide — a channel plus its programs. */
data class EpgRow(
    val channel: Channel,
    val programs: List<EpgProgram>,
)
