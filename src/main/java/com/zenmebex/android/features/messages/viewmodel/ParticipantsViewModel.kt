/*
 * Holds one message group and its notification settings behind read-only StateFlows for the UI. On
 * creation it loads the group through the repo, marks each participant that isAuthor matches as
 * the current user, and only then builds the settings. save compares the "allow_messages" setting
 * with the group's mute state and posts a mute toggle only when they differ.
 */
package com.zenmebex.android.features.messages.viewmodel

import androidx.lifecycle.viewModelScope
import com.zenmebex.android.Application
import com.zenmebex.android.R
import com.zenmebex.android.api.JsonRequestBody
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.model.NotificationSetting
import com.zenmebex.android.features.messages.repo.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParticipantsViewModel(
    application: Application,
    private val repo: Repo,
    private val messageGroupIdentifier: MessageGroup.Identifier,
) : MessageFeatureViewModel(application, repo) {

    private val _settings = MutableStateFlow(listOf<NotificationSetting>())
    val settings: StateFlow<List<NotificationSetting>> = _settings.asStateFlow()

    /**
     * Placeholder with id "-1" and canMute false, so if no group loads, the settings list stays
     * empty.
     */
    private val _messageGroup = MutableStateFlow(MessageGroup("-1", null, listOf<MessageParticipant>(), 0, false))
    val messageGroup: StateFlow<MessageGroup> = _messageGroup.asStateFlow()

    init {
        viewModelScope.launch {
            val loadMessageGroupJob = async { loadMessageGroup() }

            // Settings must be built after the group is published, because loadSettings reads
            // canMute and the current user's mute flag.
            loadMessageGroupJob.await()

            loadSettings()
        }
    }

    private suspend fun loadMessageGroup() {
        val newMessageGroup = messageGroupIdentifier.group(repo)

        // On null the placeholder stays in place.
        if (newMessageGroup != null) {
            newMessageGroup.participants.forEach { participant ->
                if (isAuthor(participant)) {
                    participant.isCurrentUser = true
                }
            }

            _messageGroup.value = newMessageGroup
        }
    }

    private fun loadSettings() {
        val newSettings = mutableListOf<NotificationSetting>()

        if (messageGroup.value.canMute) {
            // True unless a participant marked as the current user is muted, so it is also true
            // when no participant is marked.
            val allowMessages = !messageGroup.value.participants.any { it.isCurrentUser && it.isMuted }
            newSettings.add(
                NotificationSetting("allow_messages", R.string.label_allow_group_messages, allowMessages)
            )
        }

        _settings.value = newSettings
    }

    /**
     * The request carries no target state, so save calls it only when the setting differs from the
     * loaded state.
     */
    private suspend fun toggleMessageGroupMute() {
        with(application.activeGathering) {
            val uri = configuration.getResourceUri("message_groups", "${messageGroup.value.id}/mute")

            withContext(Dispatchers.IO) {
                endpoint.post(uri, JsonRequestBody.create("{}"))
            }
        }
    }

    fun save(onSave: () -> Unit) {
        val allowMessages = !messageGroup.value.participants.any { it.isCurrentUser && it.isMuted }
        val allowMessagesSetting = settings.value.firstOrNull { it.key == "allow_messages" }

        // For example, a muted group gives allowMessages false, so a setting enabled as true
        // triggers the toggle.
        if (allowMessagesSetting != null && allowMessagesSetting.isEnabled != allowMessages) {
            viewModelScope.launch {
                toggleMessageGroupMute()

                reload { onSave() }
            }
        } else {
            onSave()
        }
    }
}
