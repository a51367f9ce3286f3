package com.custom.iptvplayer.util

/** One toggle: a stable key, its UI text, and how to read/write it in [Features]. */
class FeatureToggle(
    val key: String,
    val title: String,
    val description: String,
    val get: (Features) -> Boolean,
    val set: (Features, Boolean) -> Features,
    val defaultOn: Boolean = true,
)
