package com.custom.iptvplayer.data.local.dao

/** One merged category: its name plus the member IDs ("<pid>|<type>|<catRaw>"). */
data class MergedCategoryRow(val name: String, val sortOrder: Int, val members: String)
