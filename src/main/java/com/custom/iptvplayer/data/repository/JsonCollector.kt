/*
 * Callback appending each JSON object it receives to the caller-supplied list.
 */
package com.custom.iptvplayer.data.repository

import com.google.gson.JsonObject

internal class JsonCollector(private val collected: MutableList<JsonObject>) : (JsonObject) -> Unit {
    override operator fun invoke(json: JsonObject) {
        collected.add(json)
    }
}
