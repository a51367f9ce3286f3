package com.custom.iptvplayer.ui.screens.epg

/**
 * A const val is inlined wherever it is used, so changing it means recompiling every caller.
 */
const val FAVORITES = "__favorites__"
