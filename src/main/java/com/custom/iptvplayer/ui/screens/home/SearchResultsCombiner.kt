/*
 * Packs the ids, the active playlist id or null, and the trimmed query.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Playlist

private suspend fun searchResultsCombiner(list: List<Long>, active: Playlist?, q: String): Triple<List<Long>, Long?, String> = Triple(list, active?.id, q.trim())
