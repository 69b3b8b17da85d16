/*
 * Reads the messages feature's models from the gathering's content providers, moving each blocking
 * query onto Dispatchers.IO. Message rows become Message objects ordered by time. Group rows are
 * built first with no participants; then each group is completed with its participants, unread
 * count and newest message through further queries made via the shared Repo.
 */
package com.zenmebex.android.features.messages.repo

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.data.providers.MessageGroupProvider
import com.zenmebex.android.data.providers.MessageProvider
import com.zenmebex.android.features.messages.model.Message
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.util.CursorHelper
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The messages feature's data, read from the gathering's content providers. */
class Repo(val gathering: Gathering, val contentResolver: ContentResolver) {
    val messages = MessagesRepository(gathering, contentResolver)
    val messageGroupParticipants = MessageGroupParticipantsRepository(gathering, contentResolver)
    /**
     * Gets the Repo itself, so it reaches messages and group participants through it when it
     * queries.
     */
    val messageGroups = MessageGroupsRepository(this)
    val participants = MessageParticipantsRepository(gathering, contentResolver)
}

class MessageGroupParticipantsRepository(val gathering: Gathering, val contentResolver: ContentResolver) {
    suspend fun all(id: String) = withContext(Dispatchers.IO) { messageGroupParticipantsAll(this@MessageGroupParticipantsRepository, id) }
}

class MessagesRepository(val gathering: Gathering, val contentResolver: ContentResolver) {
    private val uri get() = MessageProvider.getContentUri(gathering.id)

    suspend fun find(id: String): Message? = query("_id = ?", id).firstOrNull()

    /** A group's messages, oldest first. */
    suspend fun all(messageGroupId: String): List<Message> = query("message_group_id = ?", messageGroupId)

    /**
     * The provider adds the gathering filter and notifies observers of the messages uri. The
     * result is the number of rows changed.
     */
    suspend fun markRead(id: String) = withContext(Dispatchers.IO) {
        contentResolver.update(uri, ContentValues().apply { put("read", true) }, "_id = ?", arrayOf(id))
    }

    /**
     * created_at sorts as text, which matches time order for ISO-8601 instants written in one
     * form; _id breaks ties. A null cursor yields an empty list.
     */
    private suspend fun query(selection: String, vararg args: String) = withContext(Dispatchers.IO) {
        contentResolver.query(uri, null, selection, arrayOf(*args), "created_at, _id")?.use { cursor ->
            val helper = CursorHelper(cursor)
            buildList {
                while (cursor.moveToNext()) add(message(helper))
            }
        }.orEmpty()
    }

    /**
     * The participant id joins kind and number, so kind "attendee" and 42 give "attendee-42", the
     * form that messageParticipantsAllByIds splits. A null name becomes "", and created_at must
     * parse as an ISO-8601 instant or Instant.parse throws.
     */
    private fun message(helper: CursorHelper) = Message(
        helper.getLong("_id").toString(),
        helper.getString("content"),
        MessageParticipant(
            "${helper.getString("participant_kind")}-${helper.getLong("participant_id")}",
            helper.getString("participant_name") ?: "",
            null
        ),
        Instant.parse(helper.getString("created_at")),
        helper.getString("type"),
        helper.getBoolean("read"),
        helper.getLong("message_group_id").toString()
    )
}

class MessageGroupsRepository(private val repo: Repo) {

    suspend fun all(): List<MessageGroup> = query(null)

    suspend fun find(id: String): MessageGroup? = query(id).firstOrNull()

    /** Unread count and last message come from the group's messages. */
    private suspend fun query(id: String?): List<MessageGroup> {
        val rows = withContext(Dispatchers.IO) {
            repo.contentResolver.query(
                MessageGroupProvider.getContentUri(repo.gathering.id), null,
                id?.let { "_id = ?" }, id?.let { arrayOf(it) }, "_id"
            )?.use { cursor -> rows(cursor) }.orEmpty()
        }
        // Each group costs two more queries, so all() with n groups runs 1 + 2n. Messages come
        // oldest first, so read flags [true, false, false] give unreadCount 2 and the third
        // message as lastMessage.
        return rows.map { row ->
            val messages = repo.messages.all(row.id)
            row.copy(
                participants = repo.messageGroupParticipants.all(row.id),
                unreadCount = messages.count { !it.read },
                lastMessage = messages.lastOrNull()
            )
        }
    }

    /**
     * participants is left empty here and filled in by query.
     */
    private fun rows(cursor: Cursor): List<MessageGroup> {
        val helper = CursorHelper(cursor)
        return buildList {
            while (cursor.moveToNext()) {
                add(
                    MessageGroup(
                        helper.getLong("_id").toString(),
                        helper.getString("name"),
                        emptyList(),
                        canMute = helper.getBoolean("can_mute"),
                        canSend = helper.getBoolean("can_send")
                    )
                )
            }
        }
    }
}
