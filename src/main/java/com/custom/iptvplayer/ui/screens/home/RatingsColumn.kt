/*
 * Stacks up to four optional lines in a fixed order: rating, the two vote counts, then year. Each
 * line is checked on its own, so any subset can appear.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.custom.iptvplayer.ui.theme.FavoriteGold

/** The rating with its vote counts, and the year, one line each; null or blank lines are left out. */
@Composable
internal fun RatingsColumn(
    rating: String?,
    imdbVotes: String?,
    kpVotes: String?,
    year: String?,
) {
    Column {
        // The rating is shown in gold with a star prefix; for example, "7.5" shows as "★ 7.5".
        rating?.takeIf { it.isNotBlank() }?.let {
            Text("★ $it", style = MaterialTheme.typography.titleMedium, color = FavoriteGold)
        }
        // Each vote count gets its own source prefix and is otherwise shown as given.
        imdbVotes?.takeIf { it.isNotBlank() }?.let {
            Text("IMDb votes: $it", style = MaterialTheme.typography.labelSmall)
        }
        kpVotes?.takeIf { it.isNotBlank() }?.let {
            Text("KP votes: $it", style = MaterialTheme.typography.labelSmall)
        }
        // The year is shown exactly as given, with no label.
        year?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.labelLarge)
        }
    }
}
