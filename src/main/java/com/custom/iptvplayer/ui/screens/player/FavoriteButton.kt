/*
 * Draws a star button whose tap hands the favorite toggle to the view model; the star's colour
 * depends only on the channel passed in, so it changes once the caller supplies an updated
 * channel.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.theme.FavoriteGold

@Composable
internal fun FavoriteButton(channel: Channel?, viewModel: PlayerViewModel) {
    IconButton(onClick = { viewModel.toggleFavorite() }) {
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = "Favorite",
            tint = if (channel?.isFavorite == true) FavoriteGold else Color.White,
        )
    }
}
