package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.util.FeatureFlags

/**
 * The feature switches: one row per entry of [FeatureFlags.TOGGLES], saved through
 * [featureManager] as soon as it flips, so Home and the player follow at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeaturesScreen(
    featureManager: FeatureFlags,
    onBack: () -> Unit,
) {
    val features = featureManager.state.collectAsState()
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Features") },
                navigationIcon = { TopBarBackButton(onBack) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            content = remember(features, featureManager) { FeaturesLazyListContent(features, context, featureManager) },
        )
    }
}

/** The fixed parts of the features list. */
internal object FeaturesScreenSingletons {
    /** The note above the switches. */
    val header: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Switch off the parts of the app you don't use. Switching one on again brings it back.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp),
        )
    }
}
