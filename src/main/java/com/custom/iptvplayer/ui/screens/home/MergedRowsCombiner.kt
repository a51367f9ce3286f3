/*
 * Packs the ids, active playlist id and content type into a triple.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist

/**
 * A null active playlist becomes -1L.
 */
private suspend fun mergedRowsCombiner(list: List<Long>, active: Playlist?, type: ContentType): Triple<List<Long>, Long, ContentType> = Triple(list, active?.id ?: -1L, type)
