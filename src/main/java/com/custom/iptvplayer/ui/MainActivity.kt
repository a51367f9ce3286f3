package com.custom.iptvplayer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.navigation.IPTVNavGraph
import com.custom.iptvplayer.ui.theme.IPTVPlayerTheme

/**
 * The launcher activity: shows the app's navigation graph inside its theme, on a Surface that gives
 * screens without a Scaffold (Home) the theme's background and text colour.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as IPTVApplication
        setContent {
            IPTVPlayerTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { IPTVNavGraph(app) }
            }
        }
    }
}
