/*
 * Reads message participants from the gathering's attendees table, either all of them or those
 * named by participant ids.
 */
package com.zenmebex.android.features.messages.repo

import com.zenmebex.android.data.providers.AttendeeProvider
import com.zenmebex.android.features.messages.model.MessageParticipant

fun messageParticipantsAll(repo: MessageParticipantsRepository): List<MessageParticipant> =
  messageParticipants(repo, null, null)

/**
 * Participant ids look like "attendee-42"; the attendees are looked up by the number after the
 * last hyphen.
 */
fun messageParticipantsAllByIds(
  participantIds: List<String>,
  repo: MessageParticipantsRepository
): List<MessageParticipant> =
  messageParticipants(
    repo,
    "attendees._id IN (${participantIds.joinToString(",") { "?" }})",
    participantIds.map { it.substringAfterLast('-') }.toTypedArray()
  )

/**
 * The provider adds the gathering filter. Ids "attendee-4" and "attendee-9" give "attendees._id IN
 * (?,?)" with args 4 and 9, and a null cursor yields an empty list.
 */
private fun messageParticipants(
  repo: MessageParticipantsRepository,
  selection: String?,
  selectionArgs: Array<String>?
): List<MessageParticipant> =
  repo.contentResolver.query(
    AttendeeProvider.getContentUri(repo.gathering.id),
    repo.projection,
    selection,
    selectionArgs,
    null
  )?.let { repo.messageParticipants(it) }.orEmpty()
