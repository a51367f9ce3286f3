/*
 * Lays out one live-channel line on Home: a fixed logo box, a text column that takes the width
 * between, and a favourite button at the end. Every value comes in as a parameter, and the caller
 * works out the guide texts and progress. The lock flag adds a red lock mark and also hides both
 * guide lines. Row taps and star taps are separate click targets, so toggling a favourite does not
 * start playback.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.theme.FavoriteGold
import com.custom.iptvplayer.ui.theme.LockedRed
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.cleanImageUrl

/**
 * One live channel: logo, name, the programme on now with its progress, the next one, and a
 * favourite star. Tapping the row runs [onPlay]; the star runs [onToggleFavorite].
 */
@Composable
internal fun ChannelRow(
    channel: Channel,
    isLocked: Boolean,
    nowPlaying: String?,
    nowPlayingProgress: Float?,
    nextUp: String?,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The whole row is the play target, so a tap anywhere except the star runs [onPlay].
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPlay)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44 dp box keeps a constant slot for the logo, so names stay aligned whether a logo
        // is present or not.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(SurfaceDark),
        ) {
            // When cleanImageUrl yields null, no image is requested and only the dark rounded box
            // shows.
            channel.logoUrl.cleanImageUrl()?.let {
                // ContentScale.Fit keeps the whole logo visible inside the square, leaving empty
                // space at the sides rather than cropping.
                AsyncImage(
                    model = it,
                    contentDescription = channel.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // This 10 dp gap separates the logo from the text.
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text column take the width left by the logo and the star, so a long
        // name is ellipsized instead of pushing the star off screen.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The lock mark goes before the name, on the same line.
                if (isLocked) {
                    Icon(Icons.Filled.Lock, "Locked", tint = LockedRed, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                }
                // The name is limited to one line.
                Text(
                    channel.name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The guide lines are left out while the category is locked.
            if (!isLocked && nowPlaying != null) {
                Text(
                    nowPlaying,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The bar appears only when a progress value is given, and it is clamped to 0–1,
                // so an over-run value such as 1.2 shows a full bar.
                nowPlayingProgress?.let { p ->
                    LinearProgressIndicator(
                        progress = { p.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).height(2.dp),
                    )
                }
            }
            // The next-up line is independent of the now-playing line and can show without it.
            if (!isLocked && nextUp != null) {
                Text(
                    nextUp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The icon, its description and its tint all follow channel.isFavorite. The toggle itself
        // is left to [onToggleFavorite], so the star changes only once the caller passes in an
        // updated channel.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (channel.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                if (channel.isFavorite) "Remove from favorites" else "Add to favorites",
                tint = if (channel.isFavorite) FavoriteGold else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
