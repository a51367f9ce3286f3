package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.util.Features

/**
 * Escolhe, a cada emissão, os IDs de playlist para o browse: a lista combinada
 * quando o modo combinado está ligado e habilitado em [Features], senão
 * somente a playlist ativa.
 */
private suspend fun selectBrowseIds(
    combined: Boolean,
    features: Features,
    list: List<Long>,
    active: Playlist?,
): List<Long> = if (combined && features.combinedPlaylists) list else listOfNotNull(active?.id)
