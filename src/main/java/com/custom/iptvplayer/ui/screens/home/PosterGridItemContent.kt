/*
 * Renders one poster cell of a lazy grid for the channel at a given index. Dependencies arrive
 * through the constructor, and the grid calls invoke as item content. Each cell draws the title as
 * a placeholder, covers it with the poster image, and stacks badges for rating, lock, favorite and
 * language on top. Below the poster it shows the title, the category when the name is shared, and
 * a source line. Fallback image URLs live in a shared snapshot map keyed by channel id, so a URL
 * stored after a failed or missing logo recomposes the cell with the new image.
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
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.theme.FavoriteGold
import com.custom.iptvplayer.ui.theme.LockedRed
import com.custom.iptvplayer.ui.theme.SurfaceDark
import com.custom.iptvplayer.util.LanguageTag
import com.custom.iptvplayer.util.cleanImageUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 海报网格项内容：海报图（含标题占位）+ 评分/锁定/收藏/语言标签 +
 * 标题 + 重名分类 + 来源角标。
 */
internal class PosterGridItemContent(
    private val items: List<Channel>,
    private val onClick: (Channel) -> Unit,
    private val dupNames: Set<String>,
    private val categoryOf: (Channel) -> String?,
    private val sourceOf: ((Channel) -> String?)?,
    private val fallbacks: SnapshotStateMap<Long, String>,
    private val showRatings: Boolean,
    private val lockedCategoryIds: Set<String>,
    private val loadFallbackImage: suspend (Channel) -> String?,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // The index must come from a grid whose item count equals items.size, or the list access
        // throws.
        val item = items[index]
        Column(modifier = Modifier.clickable { onClick(item) }) {
            // Box children are drawn in declaration order. The title text sits underneath, the
            // image covers it once loaded, and the badges declared later are drawn above both.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(SurfaceDark),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(8.dp),
                )
                // Reading the snapshot map subscribes this composition, so a later write for this
                // id triggers recomposition with the fallback as the model.
                val fb = fallbacks[item.id]
                // The flag is keyed on item.id, so a recycled cell showing a different channel
                // starts with a fresh flag. This limits onError to at most one fallback request
                // per channel.
                val tried = remember(item.id) { mutableStateOf(false) }
                // A stored fallback takes priority over the cleaned logo URL.
                val model = fb ?: item.logoUrl.cleanImageUrl()
                // With no usable URL, the loader runs once per id in an effect. If it returns
                // null, nothing is stored and the title placeholder stays visible.
                if (model == null) {
                    LaunchedEffect(item.id) {
                        fb ?: loadFallbackImage(item)?.let { fallbacks[item.id] = it }
                    }
                } else {
                    // onError is not a composable context, so the request goes through the
                    // injected scope instead of LaunchedEffect. Because fb must be null for a
                    // retry, a failing fallback image never triggers another load.
                    AsyncImage(
                        model = model,
                        contentDescription = item.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                        onError = {
                            // 仅在尚无备用图时尝试加载一次
                            if (fb == null && !tried.value) {
                                tried.value = true
                                scope.launch {
                                    loadFallbackImage(item)?.let { fallbacks[item.id] = it }
                                }
                            }
                        },
                    )
                }
                if (showRatings) {
                    // A null result hides the rating badge entirely.
                    val rated = cleanRating(item.rating)
                    if (rated != null) {
                        Text(
                            text = "★ $rated",
                            style = MaterialTheme.typography.labelSmall,
                            color = FavoriteGold,
                            modifier =
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.Black.copy(alpha = 0.65f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                }
                // The lock badge depends only on whether the channel's categoryId is in the given
                // set.
                if (item.categoryId in lockedCategoryIds) {
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "Locked",
                        tint = LockedRed,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(4.dp),
                    )
                }
                if (item.isFavorite) {
                    Icon(
                        Icons.Filled.Star,
                        contentDescription = "Favorite",
                        tint = FavoriteGold,
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(4.dp),
                    )
                }
                // The tag is derived from the category name together with the channel name. A null
                // tag shows no badge.
                val lang =
                    LanguageTag.of(
                        categoryOf(item),
                        item.name,
                    )
                if (lang != null) {
                    LanguageBadge(
                        lang,
                        modifier =
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(4.dp),
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                item.name,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The name is trimmed and lowercased before lookup, so dupNames must hold normalized
            // names. For example, " News HD " matches "news hd". The category line tells such
            // same-named channels apart.
            if (item.name.trim().lowercase() in dupNames) {
                categoryOf(item)?.let { cat ->
                    Text(
                        text = cat,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A null sourceOf disables the source line for every cell, while a function returning
            // null hides it only for that channel.
            sourceOf?.invoke(item)?.let { src ->
                Text(
                    text = src,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
