/*
 * Maps an EPG row to its channel id, which serves as its list key.
 */
package com.custom.iptvplayer.ui.screens.epg

internal object ChannelIdSelector : (EpgRow) -> Any {
    override fun invoke(row: EpgRow): Any {
        return row.channel.id
    }
}
