package com.zenmebex.android.features.messages.model

import android.os.Bundle
import com.zenmebex.android.features.messages.repo.Repo

data class MessageGroup(
    val id: String,
    val name: String? = null,
    val participants: List<MessageParticipant>,
    val unreadCount: Int = 0,
    val canMute: Boolean = false,
    val canSend: Boolean = false,
    val lastMessage: Message? = null
) {

    /** Names a conversation: a stored group by its id, or the set of people to write to. */
    sealed class Identifier {

        abstract suspend fun group(repo: Repo): MessageGroup?

        open suspend fun messages(repo: Repo): List<Message> =
            group(repo)?.let { repo.messages.all(it.id) }.orEmpty()

        data class Id(val id: String) : Identifier() {
            override suspend fun group(repo: Repo) = repo.messageGroups.find(id)

            // Read straight from the messages: building the group would read them twice more.
            override suspend fun messages(repo: Repo) = repo.messages.all(id)
        }

        /**
         * Participant ids, the current user left out. The group holding exactly these people when
         * there is one; else a group that is not created yet (id "") until its first message.
         */
        data class Participants(val ids: List<String>) : Identifier() {
            override suspend fun group(repo: Repo) =
                repo.messageGroups.all().firstOrNull { group ->
                    group.participants.filter { !it.isCurrentUser }.map { it.id }.toSet() == ids.toSet()
                } ?: MessageGroup("", null, repo.participants.all(ids), canSend = true)
        }

        companion object {
            const val KIND = "identifierKind"
            const val VALUE = "identifier"

            /** Reads the route arguments that Screen writes: "participants" with ids joined by ",", or "id". */
            fun fromBundle(bundle: Bundle): Identifier {
                val value = bundle.getString(VALUE)!!
                return when (bundle.getString(KIND)) {
                    "participants" -> Participants(value.split(","))
                    else -> Id(value)
                }
            }
        }
    }
}
