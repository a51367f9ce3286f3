/*
 * Navigation route names as compile-time string constants; the object is private, so only code in
 * this file can read them.
 */
package com.custom.iptvplayer.ui.navigation

private object Routes {
    const val HOME      = "home"
    const val PLAYLISTS = "playlists"
    const val ADD_PLAYLIST     = "add_playlist"
    const val EPG              = "epg"
    const val SERIES           = "series"
    const val SETTINGS         = "settings"
    const val SET_PIN          = "set_pin"
    const val FEATURES         = "features"
    const val HIDE_CATEGORIES  = "hide_categories"
    const val PLAYER           = "player"
}
