/*
 * Holds one conversation's group and messages for its identifier, loading them from the repo at
 * once without a sync. Sending goes through MessageGroupsService. On success the identifier
 * becomes the returned group id and a full reload follows, so a conversation begun with a
 * participant set continues as its created group. Viewing a message marks it read locally, tells
 * the server, then loads again.
 */
package com.zenmebex.android.features.messages.viewmodel

import androidx.lifecycle.viewModelScope
import com.zenmebex.android.Application
import com.zenmebex.android.features.messages.model.Message
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.repo.Repo
import com.zenmebex.android.features.messages.service.MessageGroupsService
import com.zenmebex.android.features.messages.service.MessageGroupsService.PostMessageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesViewModel(
    application: Application,
    private val repo: Repo,
    private var identifier: MessageGroup.Identifier
) : MessageFeatureViewModel(application, repo) {

    private val _messages = MutableStateFlow(listOf<Message>())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * A placeholder with an empty id and no participants, kept until load finds the group.
     */
    private val _messageGroup = MutableStateFlow(MessageGroup("", null, listOf()))
    val messageGroup: StateFlow<MessageGroup> = _messageGroup.asStateFlow()

    init {
        viewModelScope.launch { load() }
    }

    override suspend fun load() {
        // A null group, such as for an unknown id, leaves the previous value in place while
        // messages are still replaced.
        identifier.group(repo)?.let { _messageGroup.value = it }
        _messages.value = identifier.messages(repo)
    }

    /** onComplete runs once the sent message is loaded back; a participant set then goes on as its new group. */
    fun sendMessage(
        body: String,
        onError: (PostMessageResponse.Error) -> Unit,
        onComplete: () -> Unit
    ) {
        viewModelScope.launch {
            when (val response = MessageGroupsService(application.activeGathering).postMessage(identifier, body)) {
                is PostMessageResponse.Error -> onError(response)
                is PostMessageResponse.Success -> {
                    identifier = MessageGroup.Identifier.Id(response.messageGroupId)
                    reload(onComplete)
                }
            }
        }
    }

    /** Marks a shown message read, in the provider and on the server. */
    fun viewMessage(id: String) {
        // Ids not in the current list, or already read, return early, so repeated calls for a
        // shown message do nothing.
        val message = messages.value.firstOrNull { it.id == id && !it.read } ?: return
        viewModelScope.launch {
            repo.messages.markRead(id)
            val gathering = application.activeGathering
            val uri = gathering.configuration.getResourceUri("message_groups", "${message.messageGroupId}/messages/$id/read")
            // A failed server call is ignored. The local read mark stays, and load still runs.
            runCatching { withContext(Dispatchers.IO) { gathering.endpoint.post(uri) } }
            load()
        }
    }
}
