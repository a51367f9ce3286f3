/*
 * Holds two poster composables that build everything from their parameters and keep no state.
 * PosterCard is a grid cell: its image box fills the cell width at a 2:3 ratio, and the title and
 * an optional source label sit below it. The whole card is one click target that runs [onClick].
 * MoviePoster is a fixed-width picture without a fallback, label or lock.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.custom.iptvplayer.ui.theme.FavoriteGold
import com.custom.iptvplayer.ui.theme.LockedRed
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.cleanImageUrl

/**
 * One card of the poster grid: the poster (its own icon, else the fetched fallback), the rating
 * badge, a lock mark, the title and the source label. A locked card hides its poster.
 */
@Composable
internal fun PosterCard(
    title: String,
    iconUrl: String?,
    fallbackUrl: String?,
    rating: String?,
    isLocked: Boolean,
    sourceLabel: String?,
    onClick: () -> Unit,
) {
    // The clickable wraps the column, so a tap on the poster, the title or the label all count as
    // the same click.
    Column(modifier = Modifier.clickable(onClick = onClick)) {
        // The height follows from the width through the 2:3 ratio. Clipping before the background
        // gives the dark fill rounded corners too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(SurfaceDark),
            contentAlignment = Alignment.Center,
        ) {
            // The elvis applies only inside the else branch. A locked card never loads an image;
            // an unlocked one uses the cleaned icon, and if that is null it uses [fallbackUrl] as
            // given, without cleaning it.
            val url = if (isLocked) null else iconUrl.cleanImageUrl() ?: fallbackUrl
            if (url != null) {
                // Crop fills the whole 2:3 box, cutting off whatever overflows.
                AsyncImage(
                    model = url,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The lock icon is centred by the box's contentAlignment, on the dark background that
            // shows when there is no image.
            if (isLocked) {
                Icon(Icons.Filled.Lock, "Locked", tint = LockedRed)
            }
            // The rating badge is drawn on locked cards as well. The outer padding keeps it 4 dp
            // off the corner, and the inner padding sits inside its dark backing.
            if (rating != null) {
                Text(
                    text = "★ $rating",
                    style = MaterialTheme.typography.labelSmall,
                    color = FavoriteGold,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.65f))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }
        }
        // This 4 dp gap separates the poster from the title.
        Spacer(Modifier.height(4.dp))
        // The title allows two lines before it is ellipsized.
        Text(title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A null or blank label adds no line at all.
        sourceLabel?.takeIf { it.isNotBlank() }?.let { SourceLabel(it) }
    }
}

/** A poster picture of the given width-to-height ratio on a dark box; nothing is drawn without a url. */
@Composable
internal fun MoviePoster(url: String?, aspectRatio: Float) {
    // The width is fixed at 160 dp and the height comes from [aspectRatio]; for example, 2f / 3f
    // gives 240 dp.
    Box(
        modifier = Modifier
            .width(160.dp)
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(8.dp))
            .background(SurfaceDark),
    ) {
        // There is no fallback url here, and the image has a null content description, so screen
        // readers skip it.
        url.cleanImageUrl()?.let {
            AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}
