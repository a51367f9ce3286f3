/*
 * Renders a lazy grid of poster cards and a scrollable detail popup for a movie, plus a rating
 * filter and a language badge. PosterGrid works out per-card lock state, title disambiguation and
 * source labels, and for cards without an icon it fetches a substitute poster into a state map
 * keyed by channel id, so the card picks it up on a later recomposition. MovieDetailDialog loads
 * extra info once per item id and builds each section from that info where present, otherwise from
 * the item's own fields. Both composables pass ratings through cleanRating, so sentinel values are
 * hidden the same way in the grid and the dialog.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.util.cleanImageUrl

import java.util.Locale

import kotlinx.coroutines.launch

/** Treat some provider rating sentinels as "no rating". */
internal fun cleanRating(r: String?): String? {
    // A null input becomes an empty string after trimming and so returns null. Only the exact
    // strings listed are filtered, so " 0.0 " gives null, "7.5" is kept, and "0.00" is kept as
    // well.
    val s = r?.trim().orEmpty()
    return if (s.isEmpty() || s == "0" || s == "0.0" || s == "null") null else s
}

/**
 * Grid of poster cards. Tapping a card fires [onClick].
 *
 *  * [loadFallbackImage] — fetches an image only when a card has no usable
 *      poster image of its own.
 *  * [showRatings] — whether to display the rating badge on movie cards.
 *  * [lockedCategoryIds] — category ids whose items are shown as locked.
 *      The actual PIN prompt and unlock-state live in the caller.
 */
@Composable
fun PosterGrid(
    items: List<Channel>,
    lockedCategoryIds: Set<String>,
    onClick: (Channel) -> Unit,
    modifier: Modifier = Modifier,
    loadFallbackImage: (suspend (Channel) -> String?)? = null,
    showRatings: Boolean = true,
    sourceOf: ((Channel) -> String)? = null,
    /** Category key for the section chip on each card. Defaults to the
     *  category id. */
    categoryOf: (Channel) -> String = { it.categoryId },
) {
    // Names that occur more than once in this list — those get a category
    // tag appended to the title so siblings can be told apart at a glance.
    val dupNames = remember(items) {
        // Names are trimmed and lowercased with Locale.ROOT before counting, so "Matrix " and
        // "matrix" count as the same title. The set is recomputed only when items changes.
        items.groupingBy { it.name.trim().lowercase(Locale.ROOT) }
            .eachCount().filterValues { it > 1 }.keys
    }
    // The map is not keyed on items, so fetched posters stay cached by channel id across list
    // changes. Because it is snapshot state, a write from the fetch coroutine recomposes any card
    // that read its entry.
    val fallbacks = remember { mutableStateMapOf<Long, String>() }
    // Fetches run in the grid's composition scope and are cancelled when the grid leaves
    // composition.
    val scope = rememberCoroutineScope()
    LazyVerticalGrid(
        columns = GridCells.Adaptive(120.dp),
        modifier = modifier,
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying by id keeps each card's remembered state attached to its channel when the list
        // reorders. Ids must therefore be unique within items.
        items(items, key = { it.id }) { item ->
            val itemKey = categoryOf(item)
            // A card is locked when any locked entry matches, ignoring case, the categoryOf key or
            // the categoryId. The empty-key check comes first, so a card whose key is empty is
            // never locked, even if its categoryId appears in the set.
            val isLocked = lockedCategoryIds.isNotEmpty() &&
                itemKey.isNotEmpty() &&
                lockedCategoryIds.any { locked ->
                    locked.equals(itemKey, ignoreCase = true) ||
                        locked.equals(item.categoryId, ignoreCase = true)
                }
            // Locked cards never get the tag. For example, two unlocked "Matrix" items in
            // categories "films" and "4k" show "Matrix · films" and "Matrix · 4k".
            val displayName = if (!isLocked && item.name.trim().lowercase(Locale.ROOT) in dupNames) {
                // An empty category key still tags the title, as "Matrix · ?".
                val tag = itemKey.takeIf { it.isNotEmpty() } ?: "?"
                "${item.name} · $tag"
            } else {
                item.name
            }
            // Resolve which source this item belongs to so the badge can flag it.
            val sourceLabel = if (!isLocked) sourceOf?.invoke(item) else null
            // Remembered per item id, so each composed card makes at most one fetch attempt, even
            // when that attempt yields nothing.
            var tried by remember(item.id) { mutableStateOf(false) }
            // Fetches a substitute poster at most once per card; live channels are skipped.
            fun fetchFallback(fb: String?) {
                // fb == null skips the fetch when a poster is already cached. tried is set before
                // launching, so a recomposition during the fetch cannot start a second one.
                if (!tried && fb == null && loadFallbackImage != null && item.contentType != ContentType.LIVE) {
                    tried = true
                    scope.launch {
                        // A null result, or a null from cleanImageUrl, stores nothing. Since tried
                        // stays true, that card does not retry while it remains composed.
                        loadFallbackImage(item)?.cleanImageUrl()?.let { fallbacks[item.id] = it }
                    }
                }
            }
            // Reading the map here makes this card recompose when its fallback entry arrives.
            val fallback = fallbacks[item.id]
            // The effect runs once each time the card enters composition. It fetches only when the
            // card has no icon, and it passes the cached value read on that pass.
            LaunchedEffect(item.id) {
                if (item.logoUrl.isNullOrBlank()) fetchFallback(fallback)
            }
            // The card receives both the icon and any fallback. Ratings reach it only for movies
            // when showRatings is true, and the main rating is cleaned of sentinels first.
            PosterCard(
                title = displayName,
                iconUrl = item.logoUrl,
                fallbackUrl = fallback,
                rating = if (showRatings && item.contentType == ContentType.MOVIE) cleanRating(item.rating) else null,
                isLocked = isLocked,
                sourceLabel = sourceLabel,
                onClick = { onClick(item) },
            )
        }
    }
}

/**
 * Detail popup for a movie. Fetches extra info (director / cast / plot) via
 * [loadInfo] and shows it in a single scrollable card so the user can decide
 * whether to watch without leaving the list.
 */
@Composable
fun MovieDetailDialog(
    item: Channel,
    loadInfo: suspend (Channel) -> Result<PlaylistRepository.MovieInfo>,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDismiss: () -> Unit,
    onDownload: (() -> Unit)? = null,
    categoryName: String? = null,
    sourceName: String? = null,
) {
    // State is keyed on item.id, so opening the dialog for another item resets both the info and
    // the loading flag.
    var info by remember(item.id) { mutableStateOf<PlaylistRepository.MovieInfo?>(null) }
    // Only movies start in the loading state, so other content types never show the loading line.
    var loading by remember(item.id) { mutableStateOf(item.contentType == ContentType.MOVIE) }
    LaunchedEffect(item.id) {
        if (item.contentType == ContentType.MOVIE) {
            // A failed Result becomes null info, and every section then falls back to the item's
            // own fields.
            info = loadInfo(item).getOrNull()
            loading = false
        }
    }
    // A blank info.plot falls back to item.plot; the description section is hidden only when
    // both are blank.
    val plot = info?.plot?.takeIf { it.isNotBlank() } ?: item.plot?.takeIf { it.isNotBlank() }

    val isSeries = item.contentType == ContentType.SERIES
    // Turning off the platform width lets the Surface size itself to 92% of the window width and
    // 85% of its height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        item.name,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    CloseButton(onClick = onDismiss)
                }
                // Weighted to fill the height left under the header row, so only the body scrolls
                // while the title and close button stay put.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                item {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The cleaned info rating is used when there is one, otherwise the cleaned
                        // item rating. The year comes from the info.
                        RatingsColumn(
                            rating = cleanRating(info?.rating)
                                ?: cleanRating(item.rating),
                            imdbVotes = info?.imdbVotes,
                            kpVotes = info?.kpVotes,
                            year = info?.year,
                        )
                        // The spacer takes all free width, which pushes the ratings to the left
                        // edge.
                        Spacer(Modifier.weight(1f))
                    }
                }
                item {
                    // A blank icon URL is passed as null. The dialog does not use the grid's
                    // fallback posters.
                    MoviePoster(
                        url = item.logoUrl?.takeIf { it.isNotBlank() },
                        aspectRatio = 2f / 3f,
                    )
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Series show "Episodes" instead of "Play", but both call the same onPlay.
                        Button(onClick = onPlay) { Text(if (isSeries) "Episodes" else "Play") }
                        OutlinedButton(onClick = onToggleFavorite) { Text("Favorite") }
                        // Download appears only for non-series items when a callback is given.
                        if (!isSeries && onDownload != null) {
                            OutlinedButton(onClick = onDownload) { Text("Download") }
                        }
                    }
                }
                // The genre from the loaded info.
                val displayLabel = info?.genre?.takeIf { it.isNotBlank() }
                // A blank categoryName or sourceName still opens this row but draws no pill for
                // it.
                if (displayLabel != null || categoryName != null || sourceName != null) {
                    item {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            itemInfoPill(label = displayLabel)
                            categoryName?.takeIf { it.isNotBlank() }?.let {
                                itemInfoPill(label = it, dim = true)
                            }
                            sourceName?.takeIf { it.isNotBlank() }?.let {
                                itemInfoPill(label = it, dim = true)
                            }
                        }
                    }
                }
                // Shown until loadInfo returns, whether it succeeds or fails.
                if (loading) {
                    item { Text("Loading details…", style = MaterialTheme.typography.bodySmall) }
                }
                // The plot is capped at twelve lines and ends with an ellipsis when longer.
                if (!plot.isNullOrBlank()) {
                    item {
                        Text(
                            "Description",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    item {
                        Text(
                            plot,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 12,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // This check guarantees that info is non-null wherever the director line is built.
                if (!info?.director.isNullOrBlank()) {
                    item {
                        Text(
                            "Director: ${info!!.director}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The cast line appears only once info has loaded with a non-blank cast.
                if (!info?.cast.isNullOrBlank()) {
                    item {
                        Text(
                            "Cast: ${info!!.cast}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                }
            }
        }
    }
}

/** Small filled pill showing a language code such as "ru" or "en". */
@Composable
fun LanguageBadge(code: String, modifier: Modifier = Modifier) {
    // The badge always uses a fixed blue background with bold white text, whatever the theme.
    Text(
        text = code,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFF1565C0))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}
