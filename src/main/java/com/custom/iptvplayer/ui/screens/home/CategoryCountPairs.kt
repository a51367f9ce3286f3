package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType

/**
 * Agrupa os IDs de playlist do browse e o tipo de conteúdo em um [Pair]
 * para a contagem por categoria.
 */
private suspend fun categoryCountPairs(
    ids: List<Long>,
    type: ContentType,
): Pair<List<Long>, ContentType> = ids to type
