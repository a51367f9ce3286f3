/*
 * Account part of XtreamAuthResponse; expiry and connection counts are nullable strings, and only
 * auth has a default.
 */
package com.custom.iptvplayer.data.remote

data class XtreamUserInfo(
    val username: String?,
    val status: String?,
    val auth: String? = null,
    val exp_date: String?,
    val active_cons: String?,
    val max_connections: String?,
)
