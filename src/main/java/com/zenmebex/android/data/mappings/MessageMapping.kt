/*
 * Describes one message of the server's JSON and turns it into a row of the messages table. It
 * carries both Gson and kotlinx.serialization names, so either library maps the snake_case keys.
 */
package com.zenmebex.android.data.mappings

import android.content.ContentValues
import android.content.res.Resources
import com.zenmebex.android.data.configuration.Gathering
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class MessageMapping {

    /**
     * messageGroupId has a default, so kotlinx.serialization treats it as optional. id, content
     * and type use their property names as JSON keys.
     */
    @Serializable
    data class Record(
            val id: Long,
            // Not in the JSON: the group that holds the message stamps it.
            var messageGroupId: Long? = null,
            @SerializedName("participant_kind")
            @SerialName("participant_kind")
            val participantKind: String?,
            @SerializedName("participant_id")
            @SerialName("participant_id")
            val participantId: Long,
            @SerializedName("participant_name")
            @SerialName("participant_name")
            val participantName: String?,
            val content: String,
            val type: String,
            @SerializedName("created_at")
            @SerialName("created_at")
            val createdAt: String,
            val read: Boolean
    ) : IJsonRecord {

        override fun getAssociatedRecords(): Map<Class<out IJsonRecord>, List<IJsonRecord>>? {
            return null
        }

        /**
         * The nine keys match the messages columns other than gathering_id, which the provider
         * adds on insert. message_group_id stays null unless a group set it first, and read is a
         * Boolean stored in an INTEGER column.
         */
        override fun toContentValues(resources: Resources, gathering: Gathering): ContentValues {
            return ContentValues(9).apply {
                put("_id", id)
                put("message_group_id", messageGroupId)
                put("participant_kind", participantKind)
                put("participant_id", participantId)
                put("participant_name", participantName)
                put("content", content)
                put("type", type)
                put("created_at", createdAt)
                put("read", read)
            }
        }
    }
}
