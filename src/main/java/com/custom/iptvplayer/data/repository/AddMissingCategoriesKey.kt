/*
 * Singleton selector mapping a channel to the pair of its content type and category id.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

internal object AddMissingCategoriesKey : (Channel) -> Pair<ContentType, String> {
    override operator fun invoke(channel: Channel) = channel.contentType to channel.categoryId
}
