package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.ContentType

/**
 * Agrupa os IDs de playlist, o tipo de conteúdo e as linhas de categoria
 * em uma [Triple].
 */
private suspend fun combineCategories(
    ids: List<Long>,
    type: ContentType,
    rows: List<MergedCategoryRow>,
): Triple<List<Long>, ContentType, List<MergedCategoryRow>> = Triple(ids, type, rows)
