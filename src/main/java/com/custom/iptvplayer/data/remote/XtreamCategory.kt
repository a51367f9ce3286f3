/*
 * Id and name pair returned by the live, VOD and series category calls.
 */
package com.custom.iptvplayer.data.remote

data class XtreamCategory(
    val category_id: String?,
    val category_name: String?,
)
