package com.custom.iptvplayer.data.repository

/** Loading/progress for the TV Guide screen. */
data class EpgStatus(val loading: Boolean = false, val message: String? = null)
