package com.custom.iptvplayer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.navigation.IPTVNavGraph
import com.custom.iptvplayer.ui.theme.IPTVPlayerTheme

/** The launcher activity: shows the app's navigation graph inside its theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as IPTVApplication
        setContent { IPTVPlayerTheme { IPTVNavGraph(app) } }
    }
}
