/*
 * Comparable selector yielding an episode's season, usable as a key.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Episode

internal object EpisodeSeasonKey : (Episode) -> Comparable<*> {
    override operator fun invoke(episode: Episode) = episode.season
}
