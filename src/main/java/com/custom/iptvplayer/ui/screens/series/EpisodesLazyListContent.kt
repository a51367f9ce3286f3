/*
 * Builds the rows of an episode list as a function applied to a LazyListScope, one row per episode
 * of the given season. Tapping a row hands the whole season list, the tapped index and the series
 * name to the play callback. Watch history, looked up by stream URL, adds a progress bar and
 * minutes left. A download button passes the series and episode to the download repository. Both
 * extras read the shared features State during composition, so flag changes recompose the rows.
 */
package com.custom.iptvplayer.ui.screens.series

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.download.DownloadRepository
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.Features

/**
 * Episodes list with per-episode download button.
 */
internal class EpisodesLazyListContent(
    private val seasonEpisodes: List<Episode>,
    private val onPlayEpisodes: (List<Episode>, Int, String) -> Unit,
    private val series: Channel,
    private val progressByUrl: Map<String, WatchHistory>,
    private val features: State<Features>,
    private val downloads: DownloadRepository,
    private val context: Context,
) : (LazyListScope) -> Unit {
    /**
     * One row per episode in season order. Reading features.value during composition means
     * a change to the feature flags recomposes the rows.
     */
    override fun invoke(scope: LazyListScope) {
        // No item key is given, so rows are identified by position in seasonEpisodes. The index
        // passed to onPlayEpisodes matches the episode's position in that same list.
        scope.itemsIndexed(seasonEpisodes) { index, episode ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(SurfaceDark).clickable { onPlayEpisodes(seasonEpisodes, index, series.name) }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 48dp width keeps titles aligned whatever the length of the episode
                // number.
                Text(
                    text = "E${episode.episodeNum}",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(48.dp),
                )
                // Null when the episode's stream URL has no history entry, which hides the resume
                // block.
                val watched = progressByUrl[episode.streamUrl]
                // Weight 1f gives the title column all width left between the number label and the
                // optional download button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = episode.title, style = MaterialTheme.typography.bodyLarge, maxLines = 2)
                    // Resume progress for episodes when history feature is on.
                    if (features.value.history && watched != null && watched.durationMs > 0L) {
                        // Integer division floors: 3,600,000 total and 900,000 watched gives 45.
                        // Under a minute left, such as 50,000 ms, floors to 0 and is raised to 1,
                        // as is a negative result when the position exceeds the duration.
                        val remainingMin = ((watched.durationMs - watched.positionMs) / 60_000L).coerceAtLeast(1L)
                        Spacer(modifier = Modifier.height(6.dp))
                        // The durationMs > 0 check above keeps this division from dividing by
                        // zero; 900,000 of 3,600,000 draws 0.25, and the value is clamped to 0..1.
                        LinearProgressIndicator(
                            progress = { (watched.positionMs.toFloat() / watched.durationMs).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = "Resume - $remainingMin min left",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
                        )
                    }
                }
                // Download button, gated by the downloads feature flag.
                if (features.value.downloads) {
                    // The click enqueues through the repository with the Context; this row shows
                    // no download state.
                    IconButton(
                        onClick = { downloads.enqueueEpisode(context, series, episode) },
                    ) {
                        Icon(Icons.Default.Download, contentDescription = "Download")
                    }
                }
            }
        }
    }
}
