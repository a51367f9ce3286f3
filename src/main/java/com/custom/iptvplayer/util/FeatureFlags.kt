/*
 * Keeps the app's on/off switches in private SharedPreferences and publishes them as a StateFlow
 * of Features. The stored values are read once, when the object is built, and folded into one
 * Features value. After that, set changes one switch and save replaces them all. Both write the
 * keys to prefs before they emit the new value. TOGGLES links each preference key to its Features
 * field through a getter and a copy-based setter, so loading, saving and single changes all go
 * through that one list.
 */
package com.custom.iptvplayer.util

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FeatureFlags(context: Context) {

    /**
     * This must be declared above _state, because Kotlin runs property initializers in order and
     * load(), called from _state's initializer, reads prefs.
     */
    private val prefs = context.getSharedPreferences("features", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(load())
    val state: StateFlow<Features> = _state

    /**
     * Gives a snapshot for callers that only need the present values and don't need to collect the
     * flow.
     */
    val current: Features get() = _state.value

    fun set(toggle: FeatureToggle, on: Boolean) {
        // The toggle's setter returns a copy of the current Features with only its own field
        // changed, so the other switches stay as they are.
        val next = toggle.set(_state.value, on)
        // Editor.apply() writes to disk in the background, but the in-memory prefs already hold
        // the new value, so a later load() in this process sees it.
        prefs.edit().putBoolean(toggle.key, on).apply()
        _state.value = next
    }

    /** Stores every switch of [features] and publishes it, as [set] does for one. */
    fun save(context: Context, features: Features) {
        // The inner apply is Kotlin's scope function, which queues one putBoolean per toggle. The
        // outer apply is Editor.apply(), which commits them all in a single write.
        prefs.edit().apply { TOGGLES.forEach { putBoolean(it.key, it.get(features)) } }.apply()
        _state.value = features
    }

    // Starts from an all-off Features and applies each stored switch, or its default when never set.
    private fun load() = TOGGLES.fold(Features()) { f, t ->
        t.set(f, prefs.getBoolean(t.key, t.defaultOn))
    }

    /**
     * TAB_KEYS holds liveTv, movies and series, which are the keys of the first three entries in
     * TOGGLES. Renaming one of those keys means changing both lists.
     */
    companion object {
        /** Every switch with its prefs key, texts, getter and setter. */
        val TOGGLES = listOf(
            FeatureToggle("liveTv", "Live TV tab", "The Live TV channel list.",
                { it.liveTv }, { f, v -> f.copy(liveTv = v) }),
            FeatureToggle("movies", "Movies tab", "Your provider's movies.",
                { it.movies }, { f, v -> f.copy(movies = v) }),
            FeatureToggle("series", "Series tab", "Your provider's TV series.",
                { it.series }, { f, v -> f.copy(series = v) }),
            FeatureToggle("guide", "TV Guide", "The guide button at the top of the home screen.",
                { it.guide }, { f, v -> f.copy(guide = v) }),
            FeatureToggle("search", "Search", "The search button at the top of the home screen.",
                { it.search }, { f, v -> f.copy(search = v) }),
            FeatureToggle("history", "Continue watching",
                "Remembers where you stopped in movies and episodes, and shows the history button. Off = nothing is remembered.",
                { it.history }, { f, v -> f.copy(history = v) }),
            FeatureToggle("downloads", "Downloads",
                "Download buttons on movies and episodes, and the Downloads list.",
                { it.downloads }, { f, v -> f.copy(downloads = v) }),
            FeatureToggle("ratings", "Ratings on posters",
                "The ★ score in the corner of movie and series posters.",
                { it.ratings }, { f, v -> f.copy(ratings = v) }),
            FeatureToggle("sortBar", "Sort bar",
                "The Sort buttons above movies and series (top rated, A–Z…).",
                { it.sortBar }, { f, v -> f.copy(sortBar = v) }),
            FeatureToggle("posterNote", "\"Some posters may not load\" note",
                "The small warning beside the sort buttons.",
                { it.posterNote }, { f, v -> f.copy(posterNote = v) }),
            FeatureToggle("swipeChannels", "Swipe to change channel",
                "Swiping up/down on the picture changes channel. Turn off if it happens by accident.",
                { it.swipeChannels }, { f, v -> f.copy(swipeChannels = v) }),
            FeatureToggle("combinedPlaylists", "Show all playlists together",
                "Channels, movies and series from every playlist that's on appear together - no switching. Off = one playlist at a time (tap the name at the top of the home screen to switch).",
                { it.combinedPlaylists }, { f, v -> f.copy(combinedPlaylists = v) }),
            FeatureToggle("channelButtons", "Previous / Next channel buttons",
                "The channel buttons in the player.",
                { it.channelButtons }, { f, v -> f.copy(channelButtons = v) }),
            FeatureToggle("tvVideoOnly", "TV: video only",
                "When the phone is plugged into a TV, show only the video on the TV and keep the controls on the phone. Doesn't work with every phone and TV - if you get a black screen, leave this off and the TV simply mirrors your phone.",
                { it.tvVideoOnly }, { f, v -> f.copy(tvVideoOnly = v) },
                defaultOn = true),
        )

        /** Keys of the switches that control the home screen tabs. */
        val TAB_KEYS = setOf("liveTv", "movies", "series")
    }
}
