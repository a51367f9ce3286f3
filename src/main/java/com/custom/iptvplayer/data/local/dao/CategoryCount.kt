package com.custom.iptvplayer.data.local.dao

/** Aggregated channel count for a single category. */
data class CategoryCount(val categoryId: String, val total: Int)
