/*
 * Holds the message groups for the groups screen and exposes them read-only. The list is refreshed
 * by a sync with the server on creation, after which the groups are read back from the repo.
 */
package com.zenmebex.android.features.messages.viewmodel

import com.zenmebex.android.Application
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.repo.Repo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MessageGroupsViewModel(
    application: Application,
    private val repo: Repo
) : MessageFeatureViewModel(application, repo) {

    private val _messageGroups = MutableStateFlow(listOf<MessageGroup>())
    val messageGroups: StateFlow<List<MessageGroup>> = _messageGroups.asStateFlow()

    init {
        // Starts a sync at once. The list stays empty until load runs after it.
        reload {}
    }

    override suspend fun load() {
        _messageGroups.value = repo.messageGroups.all()
    }
}
