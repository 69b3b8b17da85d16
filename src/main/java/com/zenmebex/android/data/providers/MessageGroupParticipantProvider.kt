/*
 * Provider for the message_group_participants table, with its per-gathering content uri builder.
 */
package com.zenmebex.android.data.providers

class MessageGroupParticipantProvider : GatheringProvider("message_group_participants") {
    companion object {
        fun getContentUri(gatheringId: String) = contentUri("message_group_participants", gatheringId)
    }
}
