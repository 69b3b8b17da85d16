/*
 * Checks the sync layer against the stub server. Synchronizer fetches message groups and then
 * attendees into the content providers, and Repo reads them back. syncedRepo reloads the
 * configuration first because the resource URIs come from it. It then syncs in the same order as
 * MessageFeatureViewModel.synchronize.
 */
package com.zenmebex.android.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenmebex.android.Application
import com.zenmebex.android.R
import com.zenmebex.android.data.mappings.AttendeeMapping
import com.zenmebex.android.data.mappings.MessageGroupMapping
import com.zenmebex.android.features.messages.model.MessageGroup
import com.zenmebex.android.features.messages.model.MessageParticipant
import com.zenmebex.android.features.messages.repo.Repo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import stubs.GatheringServer

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance starts its own stub, and stop shuts it down after the test.
     */
    private val stub = GatheringServer(Uri.parse(context.getString(R.string.server_url)).port).start()

    @After
    fun stop() = stub.stop()

    private fun syncedRepo(): Repo {
        // runBlocking because reloadConfiguration suspends and this helper is not a coroutine.
        runBlocking { context.reloadConfiguration() }
        val gathering = context.activeGathering
        val configuration = gathering.configuration
        val synchronizer = Synchronizer(gathering, context.contentResolver, context.resources)
        synchronizer.synchronize(MessageGroupMapping(), configuration.getResourceUri("message_groups"))
        synchronizer.synchronize(AttendeeMapping(), configuration.getResourceUri("attendees"))
        return Repo(gathering, context.contentResolver)
    }

    @Test
    fun syncFillsTheProvidersAndRepoReadsThemBack() = runBlocking {
        val repo = syncedRepo()

        val groups = repo.messageGroups.all()
        // The seed holds two groups, 10 and 11, in that order. The first is then checked in
        // detail.
        assertEquals(listOf("10", "11"), groups.map { it.id })
        val coffee = groups[0]
        // The group's unread count and last-message summary come from the synced data, not from
        // reading messages.
        assertEquals(1, coffee.unreadCount)
        assertEquals("Room B is free", coffee.lastMessage!!.summary)
        assertEquals("Grace Hopper", coffee.lastMessage!!.participant.name)
        assertEquals(listOf("100", "101"), repo.messages.all("10").map { it.id })
        // A message's identifier points back at its group by id.
        assertEquals(MessageGroup.Identifier.Id("10"), repo.messages.find("101")!!.groupIdentifier)

        val speakers = repo.messageGroupParticipants.all("11")
        assertEquals(listOf("attendee-1", "attendee-3", "attendee-4"), speakers.map { it.id })
        // single asserts that exactly one participant is flagged as the current user.
        val me = speakers.single { it.isCurrentUser }
        assertEquals("Ada Lovelace", me.name)
        // Only the first participant, the current user, is muted in group 11.
        assertEquals(listOf(true, false, false), speakers.map { it.isMuted })

        // all() with no ids gives every attendee, the current user included, in name order.
        assertEquals(listOf("Ada Lovelace", "Alan Turing", "Edsger Dijkstra", "Grace Hopper"), repo.participants.all().map { it.name })
        // The expected order differs from the argument order. Each entry carries its id with an
        // empty name and a null last field.
        assertEquals(listOf(MessageParticipant("attendee-4", "", null), MessageParticipant("attendee-2", "", null)),
            repo.participants.all(listOf("attendee-2", "attendee-4")))
    }

    @Test
    fun participantRowsOfDifferentGroupsKeepApart() {
        runBlocking { context.reloadConfiguration() }
        // Builds a participant row's content values and reads the _id derived from the participant
        // and group ids.
        fun rowId(id: Long, group: Long) = MessageGroupMapping.MessageGroupParticipant(id, group, "attendee", "", null, null, false, null)
            .toContentValues(context.resources, context.activeGathering)["_id"]
        // Attendee 12 of group 3 and attendee 1 of group 23 are two rows.
        assertNotEquals(rowId(12, 3), rowId(1, 23))
    }

    @Test
    fun identifiersFindTheirGroup() = runBlocking {
        val repo = syncedRepo()
        // A second sync replaces the rows instead of adding to them.
        syncedRepo()
        // Two syncs still give two groups, so rows are not appended twice.
        assertEquals(2, repo.messageGroups.all().size)
        // Group 10 still has only its two messages.
        assertEquals(2, MessageGroup.Identifier.Id("10").messages(repo).size)

        // A participant set resolves to the existing group that holds it, here group 10.
        assertEquals("10", MessageGroup.Identifier.Participants(listOf("attendee-2")).group(repo)!!.id)
        // When no group has the set, group still returns one, with an empty id and the
        // participants looked up by id.
        val notYetCreated = MessageGroup.Identifier.Participants(listOf("attendee-3")).group(repo)!!
        assertEquals("", notYetCreated.id)
        assertEquals(listOf("Alan Turing"), notYetCreated.participants.map { it.name })
        // An unknown group id gives null.
        assertNull(MessageGroup.Identifier.Id("99").group(repo))
    }
}
