package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/**
 * Lazy-list key of a channel row: its database id, which is unique across playlists. A Long, so
 * the list can save it in a Bundle.
 */
internal fun ChannelKey(channel: Channel): Any = channel.id
