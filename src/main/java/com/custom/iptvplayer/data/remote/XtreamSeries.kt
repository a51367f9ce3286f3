/*
 * One series entry from getSeriesList; only series_id is non-nullable, every text field may be
 * null.
 */
package com.custom.iptvplayer.data.remote

data class XtreamSeries(
    val num: String?,
    val name: String?,
    val series_id: Int,
    val cover: String?,
    val plot: String?,
    val category_id: String?,
    val rating: String?,
)
