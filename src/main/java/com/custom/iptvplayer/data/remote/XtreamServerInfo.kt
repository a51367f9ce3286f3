/*
 * Server address part of XtreamAuthResponse; ports and protocol are nullable strings, not numbers.
 */
package com.custom.iptvplayer.data.remote

data class XtreamServerInfo(
    val url: String?,
    val port: String?,
    val https_port: String?,
    val server_protocol: String?,
)
