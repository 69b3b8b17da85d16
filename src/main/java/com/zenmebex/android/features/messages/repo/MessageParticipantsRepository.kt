/*
 * Loads attendees from the content resolver on the IO dispatcher and turns cursor rows into
 * MessageParticipant lists sorted by name. Both all overloads hand this repository to top-level
 * query functions.
 */
package com.zenmebex.android.features.messages.repo

import android.content.ContentResolver
import android.database.Cursor
import com.zenmebex.android.data.configuration.Gathering
import com.zenmebex.android.features.messages.model.MessageParticipant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MessageParticipantsRepository(
  val gathering: Gathering,
  val contentResolver: ContentResolver
) {
  /**
   * The aliases id, name and avatar_url are what messageParticipant looks up by name. The id
   * expression yields strings such as "attendee-42".
   */
  internal val projection: Array<String> = arrayOf(
    "'attendee' || '-' || attendees._id AS id",
    "sort_name AS sort_name",
    "full_name AS name",
    "photo_url AS avatar_url",
    "'attendee' AS kind"
  )

  suspend fun all() =
    withContext(Dispatchers.IO) { messageParticipantsAll(this@MessageParticipantsRepository) }

  suspend fun all(participantIds: List<String>) = withContext(Dispatchers.IO) {
    messageParticipantsAllByIds(participantIds, this@MessageParticipantsRepository)
  }

  internal fun messageParticipants(cursor: Cursor): List<MessageParticipant> {
    val participants = mutableListOf<MessageParticipant>()
    // use closes the cursor, so callers must not read it afterwards.
    cursor.use {
      while (cursor.moveToNext()) {
        participants.add(messageParticipant(cursor))
      }
    }

    participants.sortBy { it.name }
    return participants
  }

  /**
   * Only id, name and avatar are read, so isCurrentUser and isMuted keep their false defaults.
   */
  private fun messageParticipant(cursor: Cursor): MessageParticipant =
    MessageParticipant(
      cursor.getString(cursor.getColumnIndex("id")),
      cursor.getString(cursor.getColumnIndex("name")),
      cursor.getString(cursor.getColumnIndex("avatar_url"))
    )

}
