package com.custom.iptvplayer.ui.screens.home

private const val MERGED = "__name__:"

/**
 * Must stay distinct from every real category id to avoid ambiguity.
 */
private const val FAVORITES_CATEGORY_ID = "__favorites__"
