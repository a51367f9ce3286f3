/*
 * Authenticates a playlist's account and returns its expiry in milliseconds paired with its
 * connection limit; any thrown exception or missing data yields null.
 */
package com.custom.iptvplayer.data.repository

import android.net.Uri
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.remote.NetworkModule
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder

internal suspend fun Playlist.fetchAccountInfo(): Pair<Long, Int>? = runCatching {
    val ub = when (type) {
        PlaylistType.XTREAM ->
            XtreamUrlBuilder(xtreamServer ?: return null, xtreamUsername ?: "", xtreamPassword ?: "")
        // M3U playlists qualify only when their URL carries username and password parameters; the
        // base is rebuilt from scheme, host and port.
        PlaylistType.M3U -> {
            val uri = Uri.parse(m3uUrl ?: return null)
            val user = uri.getQueryParameter("username") ?: return null
            val pass = uri.getQueryParameter("password") ?: return null
            XtreamUrlBuilder("${uri.scheme ?: "http"}://${uri.host ?: return null}${if (uri.port > 0) ":${uri.port}" else ""}", user, pass)
        }
    }
    val info = NetworkModule.xtreamService.authenticate(ub.authUrl()).user_info ?: return null
    if (info.auth == "0") return null
    // Parsed via Double so "3600.0" works; 3600 seconds becomes 3600000 ms, while missing or
    // non-positive values give 0.
    val exp = info.exp_date?.trim()?.toDoubleOrNull()?.toLong()
    (if (exp != null && exp > 0) exp * 1000L else 0L) to (info.max_connections?.trim()?.toDoubleOrNull()?.toInt() ?: 0)
}.getOrNull()
