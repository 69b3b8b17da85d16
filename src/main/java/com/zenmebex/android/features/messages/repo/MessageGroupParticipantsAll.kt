/*
 * Loads the participants of one message group through the content resolver, turning each row into
 * a MessageParticipant. Its id joins participant kind and numeric id.
 */
package com.zenmebex.android.features.messages.repo

import com.zenmebex.android.data.providers.MessageGroupParticipantProvider
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.util.CursorHelper

suspend fun messageGroupParticipantsAll(
  repo: MessageGroupParticipantsRepository,
  id: String
): List<MessageParticipant> =
  buildList {

    val projection = arrayOf(
      "message_group_id",
      "participant_id",
      "participant_kind",
      "name",
      "photo_url",
      "is_current_user",
      "muted_at"
    )
    // The URI is scoped to the repository's gathering, while the group id goes in as a bound
    // selection argument.
    val uri = MessageGroupParticipantProvider.getContentUri(repo.gathering.id)
    val selection = "message_group_id = ?"
    val selectionArgs = arrayOf(id)
    val sortOrder: String? = null

    // A null cursor leaves the list empty, and use closes the cursor after reading.
    repo.contentResolver.query(
      uri,
      projection,
      selection,
      selectionArgs,
      sortOrder
    )?.use { cursor ->
      val helper = CursorHelper(cursor)
      while (cursor.moveToNext()) {
        // A missing or empty muted_at means the participant is not muted
        val isMuted =
          runCatching { helper.getString("muted_at").isNotEmpty() }
            .getOrDefault(false)
        add(
          MessageParticipant(
            "${helper.getString("participant_kind")}-${helper.getLong("participant_id")}",
            helper.getString("name"),
            helper.getString("photo_url"),
            helper.getBoolean("is_current_user"),
            isMuted
          )
        )
      }
    }
  }
