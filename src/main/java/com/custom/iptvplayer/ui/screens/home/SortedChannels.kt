/*
 * Gives module callers HomeViewModel's sort. LIVE lists come back unsorted whatever the mode.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

internal fun HomeViewModel.sortedChannels(
    list: List<Channel>,
    type: ContentType,
    mode: HomeViewModel.SortMode
): List<Channel> = sorted(list, type, mode)
