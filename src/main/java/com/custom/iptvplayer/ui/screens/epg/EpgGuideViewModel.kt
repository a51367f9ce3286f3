package com.custom.iptvplayer.ui.screens.epg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.EpgStatus
import com.custom.iptvplayer.data.repository.PlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A const val is inlined wherever it is used, so changing it means recompiling every caller.
 */
const val FAVORITES = "__favorites__"

/**
 * Backs the TV program-guide grid. Shows up to 12 hours of programmes for
 * whichever category is selected (null → all channels). All exposed state
 * is built with [stateIn].
 */
class EpgGuideViewModel(
    private val playlistRepository: PlaylistRepository,
    private val channelRepository: ChannelRepository,
    private val epgRepository: EpgRepository,
) : ViewModel() {

    /**
     * 30 minutes in milliseconds (1,800,000). windowStart rounds the current time down to a
     * multiple of this.
     */
    private val halfHour = 30L * 60L * 1000L

    /** Guide window: previous half-hour → 12 hours ahead. */
    val windowStart: Long = (System.currentTimeMillis() / halfHour) * halfHour - halfHour
    /**
     * The window is fixed when the ViewModel is created and never moves forward. Example: created
     * at 10:47 on an epoch-aligned clock, the start rounds down to 10:30, minus a half-hour is
     * 10:00, and the end is 22:00.
     */
    val windowEnd: Long = windowStart + 12L * 60L * 60L * 1000L

    val status: StateFlow<EpgStatus> = epgRepository.status

    private val _selectedCategory = MutableStateFlow<String?>(null)
    val selectedCategory: StateFlow<String?> = _selectedCategory

    /** Categories for the active playlist. */
    val categories: StateFlow<List<Category>> = playlistRepository.activePlaylist
        .flatMapLatest { p ->
            if (p == null) flowOf(emptyList()) else channelRepository.observeCategories(p.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * associate keeps the last total if a categoryId repeats. Categories with no entry are missing
     * from the map rather than zero.
     */
    val categoryCounts: StateFlow<Map<String, Int>> = playlistRepository.activePlaylist
        .flatMapLatest { p ->
            if (p == null) flowOf(emptyMap())
            else channelRepository.observeCategoryCounts(p.id).map { list -> list.associate { it.categoryId to it.total } }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val favoriteCount: StateFlow<Int> = playlistRepository.activePlaylist
        .flatMapLatest { p ->
            if (p == null) flowOf(0) else channelRepository.observeFavoriteCount(p.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Grid rows: channels for the selected category zipped with their
     * programmes in the guide window. Programmes are grouped by lowercased
     * channel id in memory so each channel's lookup is a single map access.
     *
     * Fallback: if no channel has programmes in the window, the full channel
     * list is returned instead of a blank grid, so users still see the
     * playlist until EPG data loads.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val rows: StateFlow<List<EpgRow>> =
        combine(playlistRepository.activePlaylist, _selectedCategory) { playlist, cat -> playlist to cat }
            .flatMapLatest { (playlist, category) ->
                if (playlist == null) {
                    // With no active playlist the grid is empty, and the channel-list fallback
                    // below doesn't apply.
                    flowOf(emptyList<EpgRow>())
                } else {
                    val channelsFlow = when {
                        // A null category shows every channel in the playlist.
                        category == null -> channelRepository.observeChannels(playlist.id)
                        // Favourites pseudo-category, fed from the
                        // dedicated observeFavorites query.
                        category == FAVORITES ->
                            channelRepository.observeFavorites(playlist.id)
                        else -> channelRepository.observeChannelsInCategory(playlist.id, category)
                    }
                    // Re-emits whenever the channel list or the windowed programmes change, so
                    // rows fill in as EPG data arrives.
                    combine(
                        channelsFlow,
                        epgRepository.observeWindow(windowStart, windowEnd),
                    ) { channels, programs ->
                        val byChannel: Map<String, List<EpgProgram>> = programs.groupBy { it.epgChannelId.lowercase() }
                        // Ids are lowercased on both sides, so case differences between the
                        // playlist and the guide don't split a channel. A channel with a null
                        // epgChannelId, or with no programmes in the window, gets an empty list.
                        val withData = channels.map { ch ->
                            val programsForChannel = ch.epgChannelId?.lowercase()?.let { byChannel[it] }.orEmpty()
                            EpgRow(ch, programsForChannel)
                        }
                        // If ANY channel has data, keep guide-only
                        // semantics. Only fall back when EPG is
                        // entirely absent.
                        if (withData.any { it.programs.isNotEmpty() }) {
                            // Filter out channels with no guide data so the
                            // list isn't mostly empty rows.
                            withData.filter { it.programs.isNotEmpty() }
                        } else {
                            // Every row is EPG-less — show the raw channel list
                            // so the user can still pick something to play.
                            withData
                        }
                    }
                }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Whether the active playlist has a non-blank guide URL configured.
     */
    val hasGuideUrl: StateFlow<Boolean> =
        playlistRepository.activePlaylist
            .map { !it?.epgUrl.isNullOrBlank() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /**
     * Because rows uses flatMapLatest, a new selection cancels the previous category's channel
     * query.
     */
    fun selectCategory(id: String?) { _selectedCategory.value = id }

    fun refresh() {
        viewModelScope.launch {
            // Reads the playlist that is active at call time. A later switch doesn't change which
            // URL this refresh uses.
            val url = playlistRepository.activePlaylist.first()?.epgUrl
            // With no URL configured there is nothing to fetch, so refresh does nothing.
            if (url.isNullOrBlank()) return@launch
            epgRepository.refreshEpg(url)
        }
    }
}
