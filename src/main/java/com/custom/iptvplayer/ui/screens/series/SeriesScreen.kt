/*
 * Loads a series' episodes once per series through the playlist repository and groups them into
 * seasons sorted by season number. One season's episodes are shown as a lazy list under a
 * scrollable tab row. Watch history for the series' playlist is indexed by stream URL and passed,
 * with the feature flags and the download repository, to EpisodesLazyListContent, which builds the
 * rows. Loading, failure and an empty result each replace the tabs with a single spinner or
 * message.
 */
package com.custom.iptvplayer.ui.screens.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Episode

/**
 * The seasons and episodes of [series], one season at a time. A tap hands the season's episodes
 * and the tapped index to [onEpisodeClick]; episodes with saved progress show a resume bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesScreen(
    series: Channel,
    app: IPTVApplication,
    onEpisodeClick: (List<Episode>, Int, String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Null while loading; a failure becomes its message.
    val loaded by produceState<Result<List<Episode>>?>(null, series) {
        // runCatching turns a thrown exception into a failed Result, so a load error reaches the
        // failure branch below instead of escaping the producer.
        value = runCatching { app.playlistRepository.loadSeriesEpisodes(series) }
    }
    val seasons = remember(loaded) {
        // A failed load yields no seasons. Example: episodes from seasons 2, 1, 2 become [[season
        // 1], [season 2, season 2]]; order within a season is kept.
        loaded?.getOrNull().orEmpty().groupBy { it.season }.toSortedMap().values.toList()
    }
    // Restarts at the first tab whenever a different series is shown.
    var seasonIndex by remember(series) { mutableIntStateOf(0) }
    val history by remember(series) { app.historyRepository.observe(series.playlistId) }
        .collectAsState(initial = emptyList())
    // An episode matches history only by exact stream URL. If two entries share a URL, the later
    // one in the list wins.
    val progressByUrl = remember(history) { history.associateBy { it.streamUrl } }
    val features = app.features.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(series.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            val result = loaded
            when {
                result == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                result.isFailure -> Text(
                    "Couldn't load the episodes: ${result.exceptionOrNull()?.message ?: "please try again"}",
                    modifier = Modifier.padding(16.dp),
                )
                seasons.isEmpty() -> Text("No episodes found.", modifier = Modifier.padding(16.dp))
                else -> {
                    // Clamps a stale tab index to the valid range, for example 3 after a reload
                    // left only two seasons.
                    val index = seasonIndex.coerceIn(0, seasons.lastIndex)
                    ScrollableTabRow(selectedTabIndex = index) {
                        // groupBy never makes an empty group, so first() cannot throw here. Labels
                        // use the season number, not the position, so a series starting at season
                        // 0 shows "Season 0" first.
                        seasons.forEachIndexed { i, eps ->
                            Tab(selected = i == index, onClick = { seasonIndex = i }, text = { Text("Season ${eps.first().season}") })
                        }
                    }
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = EpisodesLazyListContent(
                            seasons[index], onEpisodeClick, series, progressByUrl, features, app.downloadRepository, context,
                        ),
                    )
                }
            }
        }
    }
}
