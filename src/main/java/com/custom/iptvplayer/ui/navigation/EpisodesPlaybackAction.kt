/*
 * Turns a list of episodes into series-type Channel entries and starts playback at the chosen one.
 * The parent series supplies each entry's playlist and category.
 */
package com.custom.iptvplayer.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

internal class EpisodesPlaybackAction(
    private val series: Channel,
    private val app: IPTVApplication,
    private val context: Context,
    private val playerViewModel: PlayerViewModel,
    private val navController: NavHostController,
) {
    operator fun invoke(episodes: List<Episode>, startIndex: Int, seriesName: String) {
        // Each episode gets a negative id from its position, so index 0 becomes -1 and index 2
        // becomes -3. The label joins series name, season, episode number and title with two
        // spaces, as in "Show  S1E2  Pilot".
        val playable = episodes.mapIndexed { idx, ep ->
            Channel(
                id = -(idx + 1L),
                playlistId = series.playlistId,
                ep.id,
                name = "$seriesName  S${ep.season}E${ep.episodeNum}  ${ep.title}",
                streamUrl = ep.streamUrl,
                categoryId = series.categoryId,
                contentType = ContentType.SERIES,
            )
        }
        // startIndex must lie within episodes, or indexing throws, which always happens on an
        // empty list.
        startPlayback(app, context, playerViewModel, navController, playable, playable[startIndex])
    }
}
