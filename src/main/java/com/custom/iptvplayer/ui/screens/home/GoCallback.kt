/*
 * Function object whose invocation simply runs the wrapped no-argument action.
 */
package com.custom.iptvplayer.ui.screens.home

/** Calls [go]. */

internal class GoCallback(
    private val go: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        go()
    }
}
