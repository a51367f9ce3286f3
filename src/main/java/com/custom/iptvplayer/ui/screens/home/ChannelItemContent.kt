/*
 * Renders one row of a lazy channel list: a fixed-size logo thumbnail beside the channel name, an
 * optional language badge and category, and an optional source label. The class holds the list and
 * three caller-supplied lambdas. The composable extension is called once per index and looks up
 * category and source during composition. Tapping the row hands its channel to onOpenPoster.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.LanguageTag
import com.custom.iptvplayer.util.cleanImageUrl

internal class ChannelItemContent(
    private val items: List<Channel>,
    private val onOpenPoster: (Channel) -> Unit,
    private val categoryOf: (Channel) -> String?,
    private val sourceOf: (Channel) -> String?,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val channel = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { onOpenPoster(channel) }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box keeps its 36 by 52 dp size and dark background even with no image, so rows
            // stay aligned whether a logo exists or not.
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 52.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(SurfaceDark),
                contentAlignment = Alignment.TopStart,
            ) {
                val cleanedLogo = channel.logoUrl.cleanImageUrl()
                // No image request is made when cleanImageUrl yields null, leaving only the empty
                // placeholder box.
                if (cleanedLogo != null) {
                    AsyncImage(
                        model = cleanedLogo,
                        contentDescription = channel.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    channel.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                val category = categoryOf(channel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge is derived from both the category (possibly null) and the channel
                    // name.
                    val tag = LanguageTag.of(category, channel.name)
                    if (tag != null) {
                        LanguageBadge(tag)
                        // The gap is added only alongside the badge, so category text is not
                        // indented when no tag is shown.
                        Spacer(Modifier.width(6.dp))
                    }
                    if (category != null) {
                        Text(
                            category,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The source line is omitted entirely when sourceOf returns null.
                sourceOf(channel)?.let { SourceLabel(it) }
            }
        }
    }
}
