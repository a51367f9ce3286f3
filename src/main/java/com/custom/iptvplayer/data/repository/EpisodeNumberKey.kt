/*
 * Comparable selector yielding an episode's episode number, usable as a key.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Episode

internal object EpisodeNumberKey : (Episode) -> Comparable<*> {
    override operator fun invoke(episode: Episode) = episode.episodeNum
}
