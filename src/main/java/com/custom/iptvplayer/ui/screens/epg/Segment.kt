package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.ui.unit.Dp

import com.custom.iptvplayer.data.model.EpgProgram

/**
 * One positioned program block within a row: the [gap] before it and its [width].
 */
private data class Segment(val gap: Dp, val width: Dp, val program: EpgProgram)
