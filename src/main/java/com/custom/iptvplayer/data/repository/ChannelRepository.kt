/*
 * Exposes the channel DAO's playlist content as Kotlin Flows, either for one playlist or merged
 * across several playlist ids. Most methods pass straight through to db.channelDao(). The merged
 * paths combine several DAO flows with the hidden-category flow, so they re-emit whenever any
 * input changes. Merged categories travel as packed member strings: the DAO's comma-joined
 * "<pid>|<type>|<cat>" form is unpacked, filtered by type and hidden state, then repacked with
 * control-character separators that observeMergedGroupCounts reads back. Category keys must match
 * between observeBrowseCategories and observeMergedGroupCounts: raw category ids for one playlist,
 * "__name__:<name>" for several.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class ChannelRepository(private val db: AppDatabase) {

    // ---- Single-playlist ----
    fun observeChannels(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannels(playlistId, type)
    fun observeChannelsInCategory(playlistId: Long, categoryId: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannelsInCategory(playlistId, categoryId, type)
    fun observeCategories(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Category>> =
        db.channelDao().observeCategories(playlistId, type)
    fun observeCategoryCounts(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<CategoryCount>> =
        db.channelDao().observeCategoryCounts(playlistId, type)
    fun observeFavoriteCount(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<Int> =
        db.channelDao().observeFavoriteCount(playlistId, type)
    fun observeFavorites(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeFavorites(playlistId, type)
    fun searchAll(playlistId: Long, query: String): Flow<List<Channel>> =
        db.channelDao().searchAll(playlistId, query)
    fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>> =
        db.channelDao().searchAcross(playlistIds, query)
    fun search(playlistId: Long, query: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().search(playlistId, query, type)
    suspend fun toggleFavorite(id: Long, isFavorite: Boolean) {
        db.channelDao().setFavorite(id, isFavorite)
    }
    suspend fun getById(id: Long) = db.channelDao().getById(id)

    // ---- Merged (multi-playlist) ----
    fun observeMergedCategories(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<MergedCategoryRow>> =
        observeMergedCategories(ids, type)

    /**
     * Same-named categories of [type] across [ids] as one row each. Hidden categories are left
     * out, and a row left without members is dropped. Members are handed on as
     * "<playlistId>\u001F<categoryId>" joined by "\u001E", so commas in category ids survive.
     */
    fun observeMergedCategories(ids: List<Long>, type: ContentType): Flow<List<MergedCategoryRow>> =
        combine(db.channelDao().observeMergedCategories(ids), observeHiddenKeys(ids, type)) { rows, hidden ->
            rows.mapNotNull { row ->
                val members = unpackMembers(row.members)
                    .filter { (_, memberType, _) -> memberType == type.name }
                    .map { (pid, _, cat) -> pid to cat }
                    .filter { it !in hidden }
                // Rows whose members were all of another type or all hidden are dropped. For
                // example, with type LIVE, "3|LIVE|News,5|MOVIE|News" keeps only (3, "News"), and
                // if (3, "News") is hidden the row disappears.
                if (members.isEmpty()) null
                else row.copy(members = members.joinToString("\u001e") { "${it.first}\u001f${it.second}" })
            }
        }

    /**
     * The category list Home shows: one playlist's own categories, or the merged [rows] keyed
     * "__name__:<name>" when [ids] holds several playlists. Hidden categories are left out.
     */
    fun observeBrowseCategories(ids: List<Long>, type: ContentType, rows: List<MergedCategoryRow>): Flow<List<Category>> =
        if (ids.size == 1) {
            // Hidden keys are pairs, so hiding category "10" in one playlist does not hide a
            // category with id "10" in another.
            combine(db.channelDao().observeCategories(ids[0], type), observeHiddenKeys(ids, type)) { cats, hidden ->
                cats.filter { (it.playlistId to it.categoryId) !in hidden }
            }
        } else {
            // The merged path emits the given rows once and observes nothing itself, so it only
            // reflects changes when the caller passes new rows. Each row becomes a Category with
            // playlist id -1 and id "__name__:<name>", the key observeMergedGroupCounts uses.
            flowOf(rows.map { Category(-1L, "__name__:" + it.name, it.name, it.sortOrder, type) })
        }

    /** Item count per category, keyed as [observeBrowseCategories] keys its categories. */
    fun observeMergedGroupCounts(ids: List<Long>, type: ContentType): Flow<Map<String, Int>> {
        if (ids.size == 1) {
            // A single playlist is keyed by its raw category id, matching the single-playlist
            // branch of observeBrowseCategories.
            return db.channelDao().observeCategoryCounts(ids[0], type).map { list -> list.associate { it.categoryId to it.total } }
        }
        // Counts are keyed by (playlistId, categoryId), so the same category id in two playlists
        // keeps separate totals.
        val perPlaylist = combine(ids.map { pid ->
            db.channelDao().observeCategoryCounts(pid, type).map { list -> list.map { (pid to it.categoryId) to it.total } }
        }) { lists -> lists.flatMap { it }.toMap() }
        // Each merged row sums the counts of its repacked members, and members with no count add
        // 0. For example, a "News" row with (1, "10") holding 4 items and (2, "7") holding 3 maps
        // "__name__:News" to 7.
        return combine(observeMergedCategories(ids, type), perPlaylist) { rows, counts ->
            rows.associate { row ->
                "__name__:" + row.name to unpackRepacked(row.members).sumOf { counts[it] ?: 0 }
            }
        }
    }

    fun observeMergedFavoriteCount(ids: List<Long>, type: ContentType): Flow<Int> =
        db.channelDao().observeFavoriteCountAcross(ids, type)

    fun observeMergedFavorites(ids: List<Long>, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeFavoritesAcross(ids, type)

    /** Items of [type] in [ids] whose name contains [query]. */
    fun observeSearch(ids: List<Long>, query: String, type: ContentType): Flow<List<Channel>> =
        if (ids.size == 1) db.channelDao().search(ids[0], query, type)
        else db.channelDao().searchAcross(ids, query).map { list -> list.filter { it.contentType == type } }

    /**
     * Items of the given (playlistId, categoryId) members, favourites first; [type] narrows them
     * to one content type (all types when null).
     */
    fun observeChannelsInCategories(members: List<Pair<Long, String>>, type: ContentType? = null): Flow<List<Channel>> {
        // A null type widens the query to every ContentType entry.
        val types = listOfNotNull(type).ifEmpty { ContentType.entries }
        // One DAO flow is opened per member and per type, so the number of sources grows as
        // members × types.
        val sources = members.flatMap { (pid, cat) -> types.map { db.channelDao().observeChannelsInCategory(pid, cat, it) } }
        // With no sources, an empty list is emitted once so that collectors still get a value.
        if (sources.isEmpty()) return flowOf(emptyList())
        // The sort is stable: favourites come first, and the rest keep member order, then type
        // order.
        return combine(sources) { lists -> lists.flatMap { it }.sortedByDescending { it.isFavorite } }
    }

    /** Every category of [ids], of every type. */
    fun observeAllCategories(ids: List<Long>): Flow<List<Category>> =
        if (ids.isEmpty()) flowOf(emptyList())
        else db.channelDao().observeCategoryNames(ids).map { rows ->
            rows.map { Category(it.playlistId, it.categoryId, it.name, 0, it.contentType) }
        }

    /** Links live channels that came without a guide id to the guide channel of the same name. */
    suspend fun reapplyEpgBackfill() {
        // The backfill is run only for LIVE content.
        db.channelDao().backfillEpgIds(ContentType.LIVE)
    }

    /**
     * Goes through setHidden with a single id, so hiding is stored the same way as bulk hiding.
     */
    suspend fun hideCategory(playlistId: Long, categoryId: String, type: ContentType) {
        setHidden(playlistId, type, listOf(categoryId), true)
    }

    /** (playlistId, categoryId) of every hidden category of [type] in [ids]. */
    private fun observeHiddenKeys(ids: List<Long>, type: ContentType): Flow<Set<Pair<Long, String>>> =
        if (ids.isEmpty()) flowOf(emptySet())
        else combine(ids.map { db.channelDao().observeHidden(it, type) }) { lists ->
            lists.flatMap { list -> list.map { it.playlistId to it.categoryId } }.toSet()
        }

    /** Splits the DAO's "<pid>|<type>|<cat>" members; a comma only separates before "<digits>|<TYPE>|". */
    private fun unpackMembers(packed: String): List<Triple<Long, String, String>> =
        packed.split(memberSeparator).mapNotNull { member ->
            val parts = member.split('|', limit = 3)
            // Members whose first field is not a number are skipped.
            val pid = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            // limit = 3 keeps any '|' inside the category id in the third part, and members with
            // fewer than three parts are dropped.
            if (parts.size < 3) null else Triple(pid, parts[1], parts[2])
        }

    /** Reads members as [observeMergedCategories] hands them on. */
    private fun unpackRepacked(packed: String): List<Pair<Long, String>> =
        packed.split('\u001e').mapNotNull {
            val bar = it.indexOf('\u001f')
            // A missing separator (-1), an empty pid (0) or a non-numeric pid drops the member
            // instead of failing.
            if (bar <= 0) null else it.substring(0, bar).toLongOrNull()?.let { pid -> pid to it.substring(bar + 1) }
        }

    /**
     * Splits only on commas followed by "<digits>|LIVE|", "<digits>|MOVIE|" or "<digits>|SERIES|".
     * For example, "1|LIVE|A,B,2|LIVE|C" becomes "1|LIVE|A,B" and "2|LIVE|C".
     */
    private val memberSeparator = Regex(",(?=\\d+\\|(?:LIVE|MOVIE|SERIES)\\|)")

    // ---- All categories ----
    fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>> =
        db.channelDao().observeAllCategories(playlistId, type)
    fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeAllCategoryCounts(playlistId, type)

    // ---- Hidden categories ----
    fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>> =
        db.channelDao().observeHidden(playlistId, type)

    /**
     * Unlike observeMergedGroupCounts, these counts come straight from the DAO, with no hidden
     * filtering or name keys applied here.
     */
    fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeMergedCategoryCounts(ids, type)

    fun observeChannelsInMergedCategory(ids: List<Long>, activeId: Long, name: String, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeChannelsInMergedCategory(ids, activeId, name, type)

    fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeChannelsAcross(ids, activeId, type)

    fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeFavoritesAcross(ids, type)

    fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int> =
        db.channelDao().observeFavoriteCountAcross(ids, type)

    fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>> =
        db.channelDao().observeCategoryNames(ids)

    /**
     * Each id becomes a HiddenCategory(playlistId, type, id) row, and the whole batch goes to hide
     * or unhide in one DAO call.
     */
    suspend fun setHidden(playlistId: Long, type: ContentType, categoryIds: Collection<String>, hidden: Boolean) {
        val rows = categoryIds.map { HiddenCategory(playlistId, type, it) }
        // An empty collection returns before touching the DAO, so no empty batch is sent.
        if (rows.isEmpty()) return
        val dao = db.channelDao()
        if (hidden) dao.hide(rows) else dao.unhide(rows)
    }
}
