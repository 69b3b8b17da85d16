/*
 * Stores a message-group JSON payload in three content providers: the group row, its participants
 * and its messages. Deserialized records turn themselves into ContentValues, and
 * getAssociatedRecords passes the nested participants and messages along keyed by their class. It
 * first writes the group id into each child, so it must run before a participant is converted, or
 * that participant's conversion throws. getContentUri sends each record class to its provider for
 * the given gathering.
 */
package com.zenmebex.android.data.mappings

import android.content.ContentValues
import android.content.res.Resources
import android.net.Uri
import com.zenmebex.android.data.IMapping
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.data.providers.MessageGroupParticipantProvider
import com.zenmebex.android.data.providers.MessageGroupProvider
import com.zenmebex.android.data.providers.MessageProvider
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class MessageGroupMapping : IMapping {

    /**
     * Both the Gson and the kotlinx annotations map the same snake_case keys, so either parser
     * reads the same JSON.
     */
    @Serializable
    data class Record(
            val id: Long,
            val name: String?,
            val participants: List<MessageGroupParticipant>,
            val messages: List<MessageMapping.Record>,
            @SerializedName("can_send")
            @SerialName("can_send")
            val canSend: Boolean,
            @SerializedName("can_mute")
            @SerialName("can_mute")
            val canMute: Boolean
    ) : IJsonRecord {

        override fun getAssociatedRecords(): Map<Class<out IJsonRecord>, List<IJsonRecord>>? {
            // Children arrive without a group id in their JSON, so they take it from the parent
            // group here.
            participants.forEach { it.messageGroupId = id }
            messages.forEach { it.messageGroupId = id }
            return hashMapOf(
                    Pair(MessageGroupParticipant::class.java, participants),
                    Pair(MessageMapping.Record::class.java, messages)
            )
        }

        override fun toContentValues(resources: Resources, gathering: Gathering): ContentValues {
            return ContentValues(2).apply {
                put("_id", id)
                put("name", name)
                put("can_send", canSend)
                put("can_mute", canMute)
            }
        }
    }

    /**
     * messageGroupId is mutable because the parent Record fills it in after deserialization.
     */
    @Serializable
    data class MessageGroupParticipant(
            val id: Long,
            var messageGroupId: Long?,
            val kind: String?,
            val name: String,
            @SerializedName("photo_url")
            @SerialName("photo_url")
            val photoUrl: String?,
            val position: Int?,
            @SerializedName("is_current_user")
            @SerialName("is_current_user")
            val isCurrentUser: Boolean,
            @SerializedName("muted_at")
            @SerialName("muted_at")
            val mutedAt: String?
    ) : IJsonRecord {

        /**
         * The ordinals go into participant row ids, so reordering or inserting constants changes
         * the ids of stored rows.
         */
        enum class Kind {
            UNDEFINED,
            GATHERING,
            ATTENDEE,
            SPEAKER,
            EXHIBITOR
        }

        override fun getAssociatedRecords(): Map<Class<out IJsonRecord>, List<IJsonRecord>>? {
            return null
        }

        override fun toContentValues(resources: Resources, gathering: Gathering): ContentValues {
            // A null kind becomes UNDEFINED, but a non-null kind that matches no constant,
            // ignoring case, makes valueOf throw IllegalArgumentException.
            return ContentValues(8).apply {
                // Row id combines the kind ordinal, the participant id and the group id
                val kindInt = (kind?.let { Kind.valueOf(it.uppercase()) } ?: Kind.UNDEFINED).ordinal
                // Example: kind "speaker" (ordinal 3), id 42, group 7 gives row "3-42-7". The
                // hyphens keep id 4 of group 27 ("3-4-27") apart. Throws if messageGroupId is null.
                put("_id", "$kindInt-$id-${Math.abs(messageGroupId!!)}")
                // The column keeps the signed group id, although the row id uses its absolute
                // value.
                put("message_group_id", messageGroupId)
                put("participant_id", id)
                put("participant_kind", kind)
                put("name", name)
                put("photo_url", photoUrl)
                put("position", position)
                put("is_current_user", isCurrentUser)
                put("muted_at", mutedAt)
            }
        }
    }

    override fun getRecordClass(): Class<out IJsonRecord> {
        return Record::class.java
    }

    override fun getAssociatedRecordClasses(): Array<Class<out IJsonRecord>> {
        return arrayOf(MessageGroupParticipant::class.java, MessageMapping.Record::class.java)
    }

    override fun getContentUri(recordClass: Class<out IJsonRecord>, gathering: Gathering): Uri {
        // The when compares Class objects by equality, so only these two exact classes are
        // matched; any other class, including Record, goes to the group provider.
        return when (recordClass) {
            MessageGroupParticipant::class.java -> MessageGroupParticipantProvider.getContentUri(gathering.id)
            MessageMapping.Record::class.java -> MessageProvider.getContentUri(gathering.id)
            else -> MessageGroupProvider.getContentUri(gathering.id)
        }
    }
}
