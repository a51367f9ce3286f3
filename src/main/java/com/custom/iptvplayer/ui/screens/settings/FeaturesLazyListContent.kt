/*
 * Renders a settings list of feature switches as a function applied to a lazy-list scope: a shared
 * header first, then one row per toggle in FeatureFlags.TOGGLES. Each row reads its on/off value
 * from the current Features state. Changing it, by the switch or a row tap, saves the updated
 * Features through the flags store.
 */
package com.custom.iptvplayer.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.custom.iptvplayer.util.FeatureFlags
import com.custom.iptvplayer.util.FeatureToggle
import com.custom.iptvplayer.util.Features

internal class FeaturesLazyListContent(
    private val featuresState: State<Features>,
    private val context: Context,
    private val flags: FeatureFlags
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item(content = FeaturesScreenSingletons.header)
        val toggles = FeatureFlags.TOGGLES
        // Row keys come from toggle.key, so keys must be unique across TOGGLES, because lazy lists
        // reject duplicate keys.
        scope.items(
            count = toggles.size,
            key = { index -> toggles[index].key },
            contentType = { null }
        ) { index ->
            val toggle: FeatureToggle = toggles[index]
            // Reading featuresState.value here, inside the row, recomposes the row when the stored
            // features change.
            val on = toggle.get(featuresState.value)
            // Writes the new value of this toggle back into the stored feature flags
            val change: (Boolean) -> Unit = { value ->
                flags.save(context, toggle.set(featuresState.value, value))
            }
            ListItem(
                headlineContent = { Text(toggle.title) },
                // Tapping the whole row flips the toggle, same as the switch
                modifier = Modifier.clickable(onClick = remember(change, on) { { change(!on) } }),
                supportingContent = { Text(toggle.description) },
                trailingContent = { Switch(checked = on, onCheckedChange = change) }
            )
            // A divider follows every row, including the last one.
            HorizontalDivider()
        }
    }
}
