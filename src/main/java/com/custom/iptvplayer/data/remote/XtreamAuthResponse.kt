/*
 * Holds the user and server details parsed from authenticate; either may be null.
 */
package com.custom.iptvplayer.data.remote

data class XtreamAuthResponse(
    val user_info: XtreamUserInfo?,
    val server_info: XtreamServerInfo?,
)
