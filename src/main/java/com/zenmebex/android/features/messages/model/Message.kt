package com.zenmebex.android.features.messages.model

import java.time.Instant

data class Message(
    val id: String,
    val content: String,
    val participant: MessageParticipant,
    val createdAt: Instant,
    val type: String,
    val read: Boolean = false,
    val messageGroupId: String = ""
) {
    /** The content as one line of text; the tags of an HTML message are dropped. */
    val summary: String
        get() = (if (type == "text/html") content.replace(Regex("<[^>]*>"), "") else content)
            .replace(Regex("\\s+"), " ").trim()

    val groupIdentifier: MessageGroup.Identifier
        get() = MessageGroup.Identifier.Id(messageGroupId)
}
