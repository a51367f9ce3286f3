/*
 * Renders a list of categories as lazy-list rows in which a checked box means the category is
 * shown, driven by a set of hidden category ids read from State. Each row reads that set and the
 * item-count map while composing, so it redraws when either changes. Clicking the row and changing
 * the checkbox both go to separate handler objects, which get the category, pid, scope, repository
 * and content-type state.
 */
package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.repository.ChannelRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Passed as the content lambda of a lazy list; shown sets which rows appear and in what order,
 * while hidden only sets how each row is drawn.
 */
private class HideCategoriesScreenList(
    private val shown: List<Category>,
    private val hidden: State<Set<String>>,
    private val pid: Long?,
    private val scope: CoroutineScope,
    private val channelRepository: ChannelRepository,
    private val typeState: MutableState<ContentType>,
    private val counts: State<Map<String, Int>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by categoryId keeps each row's identity when the list changes; Compose rejects
        // duplicate keys, so shown must not repeat an id.
        lazyColumn.items(shown, key = { it.categoryId }) { cat ->
            val isHidden = hidden.value.contains(cat.categoryId)
            // The row handler gets the isHidden value from this composition, not a live read of
            // the set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = HideCategoriesRowClick(
                            cat,
                            isHidden,
                            pid,
                            scope,
                            channelRepository,
                            typeState
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Checked is the inverse of isHidden, so clearing the box corresponds to hiding.
                Checkbox(
                    checked = !isHidden,
                    onCheckedChange = HideCategoriesCheckChange(
                        cat,
                        pid,
                        scope,
                        channelRepository,
                        typeState
                    )
                )
                // Weight 1f gives the text column the width left after the checkbox, which lets a
                // long name end in an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = cat.name,
                        color = if (isHidden) {
                            // Hidden category names are dimmed to 45% opacity.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // An id missing from counts shows as 0, so a hidden category with no entry
                    // reads "0 items · hidden".
                    val count = counts.value[cat.categoryId] ?: 0
                    Text(
                        text = "$count items" + if (isHidden) " · hidden" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
