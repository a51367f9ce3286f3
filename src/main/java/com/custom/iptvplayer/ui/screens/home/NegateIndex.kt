/*
 * Maps an index to its negation, for example 3 to -3.
 */
package com.custom.iptvplayer.ui.screens.home

internal object NegateIndex : (Int) -> Int {
    override operator fun invoke(index: Int): Int = -index
}
