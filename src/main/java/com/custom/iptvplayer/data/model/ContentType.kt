/*
 * Kinds of playlist content, used to keep categories and channels apart.
 */
package com.custom.iptvplayer.data.model

enum class ContentType { LIVE, MOVIE, SERIES }
