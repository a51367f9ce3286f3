/*
 * Bundles the id list and content type into one pair, unchanged.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType

private suspend fun favoriteCountCombiner(ids: List<Long>, type: ContentType): Pair<List<Long>, ContentType> = ids to type
