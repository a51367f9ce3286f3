package com.custom.iptvplayer.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.EpgStatus
import com.custom.iptvplayer.data.repository.HistoryRepository
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.util.FeatureFlags
import com.custom.iptvplayer.util.Features
import com.custom.iptvplayer.util.PinManager
import com.custom.iptvplayer.util.PlayerPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val MERGED = "__name__:"

/**
 * Must stay distinct from every real category id to avoid ambiguity.
 */
private const val FAVORITES_CATEGORY_ID = "__favorites__"

@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(
    private val playlistRepository: PlaylistRepository,
    internal val channelRepository: ChannelRepository,
    internal val epgRepository: EpgRepository,
    internal val pinManager: PinManager,
    internal val historyRepository: HistoryRepository,
    private val playerPrefs: PlayerPrefs,
    private val featureFlags: FeatureFlags
) : ViewModel() {

    val activePlaylist = playlistRepository.activePlaylist
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Now-playing / next-up programmes, rebuilt on a periodic tick. Building
     * the maps off the main thread keeps the minute-flips smooth.
     */
    val nowPlaying: StateFlow<Map<String, EpgProgram>> = flow {
        while (true) {
            // The time is taken at each emission, so the query window moves forward once a minute.
            // flatMapLatest drops the previous minute's query.
            emit(System.currentTimeMillis())
            delay(60_000)
        }
    }
        .flatMapLatest { now -> epgRepository.observeNowPlaying(now) }
        .map { programs -> programs.associateBy { it.epgChannelId.lowercase() } }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * This has its own ticker, independent of the one behind nowPlaying. If a channel has several
     * programmes, associateBy keeps the last one.
     */
    val nextUp: StateFlow<Map<String, EpgProgram>> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(60_000)
        }
    }
        .flatMapLatest { now -> epgRepository.observeNextUp(now) }
        .map { programs -> programs.associateBy { it.epgChannelId.lowercase() } }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val epgStatus: StateFlow<EpgStatus> = epgRepository.status

    /** The feature switches Home follows (tabs, search, history, downloads, ratings, sort bar…). */
    val features: StateFlow<Features> = featureFlags.state

    /**
     * Playlists marked Show-on-Home. In combined mode their categories are
     * browsed together with the active playlist's.
     */
    val enabledPlaylists = playlistRepository.enabledPlaylists
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is the enabled playlists plus the active one, without duplicates. distinctUntilChanged
     * stops an equal list from restarting the queries downstream.
     */
    private val onPlaylistIds = combine(
        activePlaylist, enabledPlaylists
    ) { active, enabled ->
        (enabled.map { it.id } + listOfNotNull(active?.id)).distinct()
    }.distinctUntilChanged()

    /** Combined browse toggle, persisted in PlayerPrefs and initialised
     *  from storage. */
    private val _combined = MutableStateFlow(playerPrefs.combinedBrowse)
    val combined: StateFlow<Boolean> = _combined

    /**
     * The selection is cleared before the flag flips. Otherwise a category picked in the old scope
     * would be applied to the new browse ids.
     */
    fun setCombined(on: Boolean) {
        playerPrefs.combinedBrowse = on
        _selectedCategoryId.value = null
        _combined.value = on
    }

    /** Single source of truth for the browse lists (merged rows,
     *  categories, counts, favorites): the included playlists when
     *  combined mode is ON, otherwise just the active one. */
    private val browseIds = combine(
        _combined, featureFlags.state, onPlaylistIds, activePlaylist
    ) { combined, flags, ids, active ->
        if (!flags.onePlaylistAtATime && combined && ids.isNotEmpty()) ids else listOfNotNull(active?.id)
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** True when the browse view spans several playlists. */
    val combinedView: StateFlow<Boolean> = browseIds.map { it.size > 1 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * History follows every included playlist whether or not the combined toggle is on.
     */
    val history: StateFlow<List<WatchHistory>> = onPlaylistIds
        .flatMapLatest { ids -> historyRepository.observeFor(ids) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // React to feature-flag changes; `drop(1)` skips the initial value.
        viewModelScope.launch {
            // The combined view is only honoured while onePlaylistAtATime is off. A change
            // to that flag can change the browse scope, so the selection is dropped.
            featureFlags.state.map { it.onePlaylistAtATime }
                .distinctUntilChanged()
                .drop(1)
                .collect { selectCategory(null) }
        }
        viewModelScope.launch {
            playlistRepository.activePlaylist.filterNotNull().distinctUntilChangedBy { it.id }
                .collect {
                    // The shared time-shift cache is reset before the resync. This runs once per
                    // distinct active playlist id; null emissions are skipped.
                    EpgRepository.resetTimeShiftCache()
                    epgRepository.resyncTimeShiftCache()
                    // A failure must never block the load.
                    try { channelRepository.reapplyEpgBackfill() } catch (_: Exception) {}
                }
        }
        viewModelScope.launch {
            // Loads the active playlist's guide when the database lacks it (or holds another's).
            playlistRepository.activePlaylist.filterNotNull().distinctUntilChangedBy { it.id to it.epgUrl }
                .collect(EpgLoadCollector(this@HomeViewModel))
        }
    }

    // ── Browse state ────────────────────────────────────────────────────────
    private val _contentType = MutableStateFlow(ContentType.LIVE)
    val contentType: StateFlow<ContentType> = _contentType

    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * Only the ids and the content type drive this query; the other Params fields are
     * placeholders. No ids means an empty list without touching the repository.
     */
    private val mergedRows =
        combine(browseIds, activePlaylist, contentType) { ids, active, type -> Params(ids, active?.id ?: 0L, null, "", type) }
            .flatMapLatest { p -> if (p.ids.isEmpty()) flowOf(emptyList()) else channelRepository.observeMergedCategories(p.ids, p.type) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Effective "locked" set for the category UI: the directly locked ids,
     * plus the `__name__:<name>` key of every merged row that has at least
     * one member whose category id is in that set.
     */
    val lockedCategoryIds: StateFlow<Set<String>> = combine(pinManager.lockedCategoryIds, mergedRows) { direct, rows: List<MergedCategoryRow> ->
        if (rows.isEmpty()) direct else {
            // Only the category id of each member is compared against the locked set; its playlist
            // id is ignored. So a row is marked locked when any playlist contributes a category
            // with a locked id.
            direct + rows.filter { row ->
                parseMembers(row.members).any { it.second in direct }
            }.map { "$MERGED${it.name}" }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * The categories are re-queried whenever the merged rows change, because those rows are passed
     * through.
     */
    val categories: StateFlow<List<Category>> =
        combine(browseIds, contentType, mergedRows) { ids, type, rows -> Triple(ids, type, rows) }
            .flatMapLatest { (ids, type, rows) -> if (ids.isEmpty()) flowOf(emptyList()) else channelRepository.observeBrowseCategories(ids, type, rows) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val categoryCounts: StateFlow<Map<String, Int>> =
        combine(browseIds, contentType) { ids, type -> ids to type }
            .flatMapLatest { (ids, type) -> if (ids.isEmpty()) flowOf(emptyMap()) else channelRepository.observeMergedGroupCounts(ids, type) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val favoriteCount: StateFlow<Int> =
        combine(browseIds, contentType) { ids, type -> ids to type }
            .flatMapLatest { (ids, type) -> if (ids.isEmpty()) flowOf(0) else channelRepository.observeMergedFavoriteCount(ids, type) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Sort mode. LIVE is never sorted. Rating sorts put unrated items
     *  last instead of clustering them first. */
    enum class SortMode(val label: String) {
        DEFAULT("Default"),
        TOP_RATED("Top rated"),
        LOW_RATED("Lowest rated"),
        NAME("A–Z"),
    }

    internal val _sortMode = MutableStateFlow(SortMode.DEFAULT)
    val sortMode: StateFlow<SortMode> = _sortMode

    fun setSortMode(mode: SortMode) {
        _sortMode.value = mode
    }

    /** The rating is a raw X/Y string ("8.1/10", "3.5/5", or a
     *  bare "8.1"); unparseable or non-positive → null (sorts last
     *  either direction). */
    internal fun ratingOf(c: Channel): Double? =
        c.rating?.trim()?.substringBefore('/')?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it > 0.0 }

    /**
     * LIVE lists come back in repository order whatever the mode. In the rating modes, rated items
     * come before unrated ones (false sorts before true), and equal ratings fall back to name
     * order.
     */
    internal fun sorted(list: List<Channel>, type: ContentType, mode: SortMode): List<Channel> =
        if (type == ContentType.LIVE) list else when (mode) {
            SortMode.DEFAULT -> list
            // Only the number before '/' is compared, so "8.1/10" and "3.5/5" rank as 8.1 and 3.5.
            // The scales are not normalised.
            SortMode.TOP_RATED -> list
                .sortedWith(compareBy<Channel> { ratingOf(it) == null }.thenByDescending { ratingOf(it) }.thenBy { it.name })
            SortMode.LOW_RATED -> list
                .sortedWith(compareBy<Channel> { ratingOf(it) == null }.thenBy { ratingOf(it) }.thenBy { it.name })
            // Lowercasing makes A–Z ignore case.
            SortMode.NAME -> list.sortedBy { it.name.lowercase() }
        }

    /**
     * Keeps one entry per name and content type across playlists: the first playlist listing a name
     * keeps all of its entries under it, later playlists' entries of the same name are dropped.
     */
    internal fun dedupeAcrossPlaylists(list: List<Channel>, type: ContentType): List<Channel> {
        val owner = HashMap<String, Long>()
        return list.filter { c -> owner.getOrPut("${type.name}|${c.name.trim().lowercase()}") { c.playlistId } == c.playlistId }
    }

    val visibleChannels: StateFlow<List<Channel>> =
        combine(browseIds, activePlaylist, selectedCategoryId, searchQuery, contentType) { ids, active, catId, query, type ->
            Params(ids, active?.id ?: 0L, catId, query, type)
        }
            .flatMapLatest { p ->
                val channels = when {
                    // Branch order matters. A non-blank query wins over any selected category, and
                    // with neither set ("All categories") one source shows its own channels while
                    // several are merged. `__favorites__` is tested before the `__name__:` prefix.
                    p.ids.isEmpty() -> flowOf(emptyList<Channel>())
                    p.query.isNotBlank() -> channelRepository.observeSearch(p.ids, p.query, p.type)
                    p.categoryId == null && p.ids.size == 1 -> channelRepository.observeChannels(p.ids[0], p.type)
                    p.categoryId == null -> channelRepository.observeChannelsAcross(p.ids, p.activeId, p.type)
                    p.categoryId == FAVORITES_CATEGORY_ID -> channelRepository.observeMergedFavorites(p.ids, p.type)
                    // Members are resolved once, when the params change. Later changes to the
                    // merged rows are not picked up until the next param change.
                    p.categoryId.startsWith(MERGED) ->
                        channelRepository.observeChannelsInCategories(membersOf(p.categoryId), p.type)
                    else -> channelRepository.observeChannelsInCategory(p.activeId, p.categoryId, p.type)
                }
                // A sort-mode change only re-sorts the current list; the repository query is not
                // restarted.
                channels.combine(_sortMode) { list, mode -> sorted(list, p.type, mode) }
            }
            .flowOn(Dispatchers.Default)   // filter + build Channels off the UI thread
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Global search across every included playlist; empty while the query
     * is blank or no playlist is active.
     */
    val searchResults: StateFlow<List<Channel>> =
        combine(onPlaylistIds, activePlaylist, searchQuery) { ids, active, query -> Params(ids, active?.id ?: 0L, null, query, ContentType.LIVE) }
            .flatMapLatest { p ->
                if (p.query.isBlank() || p.activeId == 0L) flowOf(emptyList())
                else channelRepository.observeSearch(p.ids, p.query, p.type).flowOn(Dispatchers.Default)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Refresh state ──────────────────────────────────────────────────────
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** Category display names keyed "playlistId|contentType|categoryId",
     *  built off the main thread. */
    private val categoryNames: StateFlow<Map<String, String>> = onPlaylistIds
        .flatMapLatest { ids -> channelRepository.observeAllCategories(ids) }
        .map { cats -> cats.associate { "${it.playlistId}|${it.contentType.name}|${it.categoryId}" to it.name } }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun getCategoryNameMap(): StateFlow<Map<String, String>> = categoryNames

    /**
     * This returns null until the names have loaded or when there is no match. The key looks like
     * "3|LIVE|17".
     */
    fun categoryNameOf(c: Channel): String? =
        categoryNames.value["${c.playlistId}|${c.contentType.name}|${c.categoryId}"]

    /**
     * Switching always leaves combined mode and persists that. The selection is cleared before the
     * switch so it cannot apply to the new playlist.
     */
    fun switchPlaylist(id: Long) {
        viewModelScope.launch {
            _selectedCategoryId.value = null
            playerPrefs.combinedBrowse = false
            _combined.value = false
            playlistRepository.switchActive(id)
        }
    }

    fun removeHistory(url: String) {
        viewModelScope.launch {
            historyRepository.delete(url)
        }
    }

    /** Clears watch history for the enabled playlists and the active one. */
    fun clearHistory() {
        viewModelScope.launch {
            // These are the same ids as onPlaylistIds, read from the current values. With none,
            // nothing is cleared.
            val ids = (enabledPlaylists.value.map { it.id } + listOfNotNull(activePlaylist.value?.id)).distinct()
            if (ids.isNotEmpty()) historyRepository.clearFor(ids)
        }
    }

    /** Members are packed as "playlistId\u001Fcategory" entries separated
     *  by \u001E; malformed entries are skipped. */
    private fun parseMembers(key: String): List<Pair<Long, String>> = key.split('\u001e').mapNotNull {
        val bar = it.indexOf('\u001f')
        if (bar <= 0) null else it.substring(0, bar).toLongOrNull()?.let { pid -> pid to it.substring(bar + 1) }
    }

    /** Resolve a category filter key to its (playlistId, category_id) members.
     *  `__name__:<name>` = a merged row across playlists; otherwise a
     *  category of the active playlist. */
    private fun membersOf(key: String): List<Pair<Long, String>> {
        // A plain key always belongs to the active playlist. With no active playlist there are no
        // members.
        if (!key.startsWith(MERGED)) {
            val active = activePlaylist.value ?: return emptyList()
            return listOf(active.id to key)
        }
        // The key is resolved against the last emitted merged rows. A name not in that snapshot
        // resolves to no members, so hide and lock calls then do nothing.
        return mergedRows.value
            .firstOrNull { "$MERGED${it.name}" == key }
            ?.let { parseMembers(it.members) }
            ?: emptyList()
    }

    fun selectContentType(type: ContentType) {
        _searchQuery.value = ""
        _selectedCategoryId.value = null
        _contentType.value = type
    }

    fun selectCategory(categoryId: String?) {
        _searchQuery.value = ""
        _selectedCategoryId.value = categoryId
    }

    fun selectFavorites() = selectCategory(FAVORITES_CATEGORY_ID)

    fun updateSearch(query: String) {
        _searchQuery.value = query
    }

    fun toggleFavorite(channel: Channel) {
        viewModelScope.launch {
            // This writes the opposite of isFavorite as held in the passed Channel.
            channelRepository.toggleFavorite(channel.id, !channel.isFavorite)
        }
    }

    suspend fun loadMovieInfo(channel: Channel): Result<PlaylistRepository.MovieInfo> = playlistRepository.loadMovieInfo(channel)

    suspend fun loadCoverFallback(channel: Channel): String = playlistRepository.loadCoverFallback(channel)

    fun clearNotice() { _notice.value = null }

    // ── Hide a category ─────────────────────────────────────────────────────
    // Clears selection so the channel
    // list can't keep showing the hidden category's channels.
    fun hideCategory(categoryId: String) {
        // The type and targets are captured before the launch. A content-type switch made
        // meanwhile does not change what gets hidden.
        val type = contentType.value
        val targets = membersOf(categoryId)
        // Clear synchronously, before the hide is launched.
        if (_selectedCategoryId.value == categoryId) _selectedCategoryId.value = null
        viewModelScope.launch {
            // Hide every member of the category.
            targets.forEach { (playlistId, sourceId) ->
                channelRepository.hideCategory(playlistId, sourceId, type)
            }
        }
    }

    // ── Lockable categories ─────────────────────────────────────────────────
    suspend fun hasPin(): Boolean = pinManager.hasPinSet.first()

    // Persists a lock/unlock via PinManager. A `__name__:` id is resolved to
    // the distinct category ids of its members first.
    fun setCategoryLocked(categoryId: String, locked: Boolean) {
        // PinManager takes category ids only, so playlist ids are dropped and duplicate ids are
        // merged.
        val ids = if (categoryId.startsWith(MERGED))
            membersOf(categoryId).map { it.second }.distinct()
        else listOf(categoryId)
        viewModelScope.launch {
            pinManager.setCategoriesLocked(ids, locked)
        }
    }

    /** Refreshes the active playlist (or every enabled playlist in the
     *  combined view) and then its guide data. Ignored while a refresh is
     *  running; the outcome is reported through [notice]. */
    fun refreshActivePlaylist() {
        // A call made while a refresh is in progress returns without doing anything.
        if (_refreshing.value) return
        viewModelScope.launch {
            // With no active playlist nothing is refreshed and the refreshing flag is never set.
            val active = activePlaylist.value ?: return@launch
            _refreshing.value = true
            try {
                val targets = if (combinedView.value)
                    // In the combined view only the enabled playlists are refreshed. The active
                    // one is used alone only when that list is empty.
                    enabledPlaylists.value.ifEmpty { listOf(active) }
                else listOf(active)
                // Playlists are refreshed one after another, and the names of those whose result
                // is a failure are collected.
                val failures = targets.filter { playlistRepository.refreshPlaylist(it).isFailure }
                    .map { it.name }
                // With three targets that all succeed, the notice reads "All 3 playlists updated."
                _notice.value = if (failures.isEmpty())
                    if (targets.size > 1) "All ${targets.size} playlists updated." else "Playlist updated."
                else "Couldn't refresh: ${failures.joinToString()} - check your connection."
            } finally { _refreshing.value = false }
            // Re-read the active playlist so the guide refresh uses its current EPG URL.
            val current = playlistRepository.activePlaylist.first() ?: active
            // The guide refresh runs after refreshing is already false, and is skipped when the
            // EPG URL is null or blank.
            current.epgUrl?.takeIf { it.isNotBlank() }?.let { epgRepository.refreshEpg(it) }
        }
    }

    /** True if [categoryId] is in the effective locked set. */
    fun isCategoryLocked(categoryId: String): Boolean =
        categoryId in lockedCategoryIds.value

    /**
     * An activeId of 0 stands for "no active playlist".
     */
    internal data class Params(
        val ids: List<Long>, val activeId: Long, val categoryId: String?, val query: String,
        val type: ContentType,
    )
}
