package com.zenmebex.android.features.messages.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmebex.android.Application
import com.zenmebex.android.data.Synchronizer
import com.zenmebex.android.data.configuration.MessagesFeature
import com.zenmebex.android.data.mappings.AttendeeMapping
import com.zenmebex.android.data.mappings.MessageGroupMapping
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.repo.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What every screen of the messages feature needs: the user, the feature, and a sync from the server. */
open class MessageFeatureViewModel(
    val application: Application,
    private val repo: Repo
) : ViewModel() {

    val authorParticipantId: String?
        get() = application.userProfile().getAsString("participant_id")

    val messagesFeature: MessagesFeature?
        get() = application.activeGathering.configuration.features["messages"] as? MessagesFeature

    fun isAuthor(participant: MessageParticipant) = participant.id == authorParticipantId

    fun canCreateMessageGroups() = messagesFeature?.canCreateMessageGroups ?: false

    /** Reads this model's data back from the providers after a sync. */
    protected open suspend fun load() {}

    /** Syncs the groups and attendees from the server, then loads; offline, what is stored is loaded. */
    fun reload(onComplete: () -> Unit) {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { synchronize() } }
            load()
            onComplete()
        }
    }

    private fun synchronize() {
        val gathering = application.activeGathering
        val synchronizer = Synchronizer(gathering, repo.contentResolver, application.resources)
        synchronizer.synchronize(MessageGroupMapping(), gathering.configuration.getResourceUri("message_groups"))
        synchronizer.synchronize(AttendeeMapping(), gathering.configuration.getResourceUri("attendees"))
    }
}
