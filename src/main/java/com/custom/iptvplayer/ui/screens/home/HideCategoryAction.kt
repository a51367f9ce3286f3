/*
 * Groups members by their Long key and calls setHidden once per group, passing that group's
 * strings.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType

private suspend fun hideCategoryAction(members: List<Pair<Long, String>>, model: HomeViewModel, type: ContentType) {
                                    // For example, (1,a), (1,b), (2,c) yields two calls.
                                    members.groupBy({ it.first }, { it.second }).forEach { (pid, ids) ->
                                        model.channelRepository.setHidden(pid, type, ids, true)
                                    }
                                }
