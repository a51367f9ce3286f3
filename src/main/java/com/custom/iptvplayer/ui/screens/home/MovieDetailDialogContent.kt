/*
 * Lays out the detail panel for one movie or series: a poster on the left, and beside it a title
 * row with favorite and close buttons, a metadata line, a language/category/source row, a
 * scrollable summary with director and cast, and the action buttons. Everything comes from the
 * parameters except one remembered flag used for the poster fallback. Every user action is passed
 * back through a callback and not handled here. When info is null, only channel fields and the
 * placeholder text appear.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.ui.theme.FavoriteGold
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.LanguageTag
import com.custom.iptvplayer.util.cleanImageUrl

/**
 * isLoading takes precedence over plot. A null onDownload hides the download button. isSeries
 * changes the play label and also hides download.
 */
@Composable
private fun MovieDetailDialogContent(
    channel: Channel,
    info: PlaylistRepository.MovieInfo?,
    plot: String?,
    isLoading: Boolean,
    categoryName: String?,
    sourceName: String?,
    isSeries: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDownload: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    Row(modifier = Modifier.padding(16.dp)) {
        Box(
            modifier = Modifier
                .width(130.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(SurfaceDark),
            contentAlignment = Alignment.Center,
        ) {
            // Drawn before the image, so the name shows through while no poster is loading or
            // loaded; a loaded cropped image covers it.
            Text(channel.name, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(8.dp))
            // The list picture is tried first; if it is missing or fails to
            // load, the cover from the movie info is used instead.
            var listPicFailed by remember(channel.id) { mutableStateOf(false) }
            // Both candidate URLs pass through cleanImageUrl, and a null result is treated as no
            // picture.
            val listPic = channel.logoUrl.cleanImageUrl()
            // Once the flag is set, cover becomes null and recomposition falls through to the info
            // cover. For example, if logoUrl fails, onError sets the flag and the next pass loads
            // cleanImageUrl(info?.cover). The flag is keyed on channel.id, so a different channel
            // starts with the list picture again.
            val cover = if (!listPicFailed) listPic else null
            val poster = cover ?: info?.cover.cleanImageUrl()
            if (poster != null) {
                // onError only marks the list picture as failed. A failing info cover leaves the
                // flag unchanged, so there is no further fallback and the name text stays visible.
                AsyncImage(
                    model = poster,
                    contentDescription = channel.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = {
                        if (poster == listPic) listPicFailed = true
                    },
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives this column the row width left after the 130dp poster and the 16dp gap.
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row {
                // Weighting the title pushes the favorite and close buttons to the end of the row.
                Text(
                    channel.name,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // The icon, its description and its tint follow channel.isFavorite as passed in,
                // so a toggle only shows once the caller supplies an updated channel.
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        if (channel.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                        if (channel.isFavorite) "Remove from favorites" else "Add to favorites",
                        tint = if (channel.isFavorite) FavoriteGold
                               else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, "Close")
                }
            }
            // Null entries are dropped before joining. With a rating value r, a year of 2010, a
            // genre of Drama and no duration, this gives "★ r  ·  2010  ·  Drama".
            val meta = listOfNotNull(
                cleanRating(channel.rating)?.let { "★ $it" },
                info?.year, info?.duration, info?.genre,
            ).joinToString("  ·  ")
            // The string is empty when every part is null, so no blank line is drawn.
            if (meta.isNotBlank()) {
                Text(meta, style = MaterialTheme.typography.labelLarge)
            }

            // Language badge plus the category and source of this title.
            val lang = LanguageTag.of(categoryName, channel.name)
            // The row appears if any one piece exists. With only a language badge, the text beside
            // it is an empty string.
            if (lang != null || categoryName != null || sourceName != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(top = 4.dp),
                ) {
                    if (lang != null) {
                        LanguageBadge(lang)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        listOfNotNull(
                            categoryName,
                            sourceName?.let { "from $it" },
                        ).joinToString("  ·  "),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // weight(1f) gives the summary the height left between the header and the buttons and
            // makes it scroll inside that space, so the buttons stay on screen however long the
            // plot is.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                when {
                    // Loading wins even if a plot has already been passed in; the placeholder text
                    // only shows when not loading and plot is null.
                    isLoading -> CircularProgressIndicator(
                        modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    plot != null -> Text(plot, style = MaterialTheme.typography.bodyMedium)
                    else -> Text(
                        "No summary is available for this title.",
                        style = MaterialTheme.typography.bodyMedium)
                }
                // Director and cast come from info alone, so they can show below the spinner while
                // loading.
                info?.director?.let {
                    Spacer(Modifier.height(8.dp))
                    Text("Director: $it", style = MaterialTheme.typography.bodySmall)
                }
                info?.cast?.let {
                    Spacer(Modifier.height(4.dp))
                    Text("Cast: $it", style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPlay) {
                    Icon(Icons.Filled.PlayArrow, null)
                    Spacer(Modifier.width(4.dp))
                    // The same onPlay callback runs for both labels; only the text changes for
                    // series.
                    Text(if (isSeries) "Open episodes" else "Play")
                }
                // Download needs a callback and a non-series title; otherwise only the play button
                // shows.
                if (onDownload != null && !isSeries) {
                    OutlinedButton(onClick = onDownload) {
                        Icon(Icons.Filled.Download, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Download")
                    }
                }
            }
        }
    }
}
