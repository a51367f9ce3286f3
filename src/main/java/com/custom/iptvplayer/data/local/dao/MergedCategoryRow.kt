package com.custom.iptvplayer.data.local.dao

/**
 * One merged category: its name plus the member IDs. The DAO packs them "<pid>|<type>|<catRaw>"
 * joined by ","; ChannelRepository hands them on for one type as "<pid>\u001F<catRaw>" joined by
 * "\u001E".
 */
data class MergedCategoryRow(val name: String, val sortOrder: Int, val members: String)
