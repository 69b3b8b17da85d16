/*
 * Exercises the messages view models against the stub server under Robolectric. Before each test
 * the configuration is reloaded and a Repo built. The models run coroutines in viewModelScope on
 * the main looper, so await idles that looper until a condition holds. synced and send turn the
 * callback-based reload and sendMessage into blocking steps. Tests sync once with a bare
 * MessageFeatureViewModel before creating models that only read the repo.
 */
package com.zenmebex.android.features.messages.viewmodel

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenmebex.android.Application
import com.zenmebex.android.R
import com.zenmebex.android.api.JsonRequestBody
import com.zenmebex.android.features.messages.model.MessageGroup.Identifier
import com.zenmebex.android.features.messages.repo.Repo
import com.zenmebex.android.features.messages.service.MessageGroupsService.PostMessageResponse
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.GatheringServer

@RunWith(AndroidJUnit4::class)
class ViewModelsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val port = Uri.parse(app.getString(R.string.server_url)).port
    /**
     * A var so the last test can replace it with a stub started from altered seed data.
     */
    private var stub = GatheringServer(port).start()
    private lateinit var repo: Repo

    @Before
    fun configure() {
        runBlocking { app.reloadConfiguration() }
        repo = Repo(app.activeGathering, app.contentResolver)
    }

    @After
    fun stop() = stub.stop()

    /** Runs the main looper, where the view models' coroutines run, until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // A ten-second deadline. Past it, check throws IllegalStateException with timed out.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the queued main-thread tasks, which resumes view model coroutines waiting
            // there.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives IO-dispatcher work time to post its continuation back to the
            // main looper.
            Thread.sleep(5)
        }
    }

    /**
     * Returns the same model once its reload completes, so a test can sync and keep using it.
     */
    private fun synced(model: MessageFeatureViewModel) = model.apply {
        var done = false
        reload { done = true }
        await { done }
    }

    private fun send(model: MessagesViewModel, body: String): PostMessageResponse.Error? {
        // Any? holds either the error or the Unit from onComplete. null means neither callback has
        // run yet.
        var result: Any? = null
        model.sendMessage(body, { result = it }, { result = Unit })
        await { result != null }
        // A success leaves Unit, which the safe cast turns into null.
        return result as? PostMessageResponse.Error
    }

    @Test
    fun groupsLoadAndReload() {
        val model = MessageGroupsViewModel(app, repo)
        // Reaching two groups means the init reload has synced and loaded.
        await { model.messageGroups.value.size == 2 }
        // The user profile's participant_id is attendee-1, the muted current user of group 11.
        assertEquals("attendee-1", model.authorParticipantId)

        // A group started elsewhere shows after a reload.
        app.activeGathering.endpoint.post(
            app.activeGathering.configuration.getResourceUri("message_groups"),
            JsonRequestBody.create("""{"participants": ["attendee-3"], "content": "Hi Alan"}""")
        )
        synced(model)
        assertEquals("Hi Alan", model.messageGroups.value.last().lastMessage!!.summary)
    }

    @Test
    fun sendToGroupAndToNewParticipantsWithErrors() {
        // MessagesViewModel only loads from the repo, so a bare base model syncs first.
        synced(MessageFeatureViewModel(app, repo))
        val model = MessagesViewModel(app, repo, Identifier.Id("10"))
        await { model.messages.value.size == 2 }
        assertNull(send(model, "See you there"))
        assertEquals("See you there", model.messages.value.last().content)

        val newGroup = MessagesViewModel(app, repo, Identifier.Participants(listOf("attendee-4")))
        await { newGroup.messageGroup.value.participants.isNotEmpty() }
        // A participant set with no group yet keeps the placeholder empty id until the first send.
        assertEquals("", newGroup.messageGroup.value.id)
        assertNull(send(newGroup, "Hello Edsger"))
        // After the send the identifier switched to the created group's id, and the reload loaded
        // it.
        assertNotEquals("", newGroup.messageGroup.value.id)
        assertEquals(listOf("Hello Edsger"), newGroup.messages.value.map { it.content })

        // A too-long body is refused before any request, so model still points at group 10 for the
        // next call.
        assertEquals(PostMessageResponse.Error.TooLong, send(model, "x".repeat(201)))
        // Posting to unknown group 99 fails with an exception other than IOException, so the
        // result is Failed.
        assertTrue(send(MessagesViewModel(app, repo, Identifier.Id("99")), "Hi") is PostMessageResponse.Error.Failed)
        // With the stub stopped the connection fails with an IOException, reported as Network.
        stub.stop()
        assertEquals(PostMessageResponse.Error.Network, send(model, "Hi"))
    }

    @Test
    fun viewMessageLowersTheUnreadCount() {
        synced(MessageFeatureViewModel(app, repo))
        val model = MessagesViewModel(app, repo, Identifier.Id("10"))
        await { model.messages.value.size == 2 }
        assertEquals(1, model.messageGroup.value.unreadCount)
        model.viewMessage("101")
        // viewMessage marks the message locally and then loads, so the count drops without a sync.
        await { model.messageGroup.value.unreadCount == 0 }
        // The server has it read too: a new sync keeps it so.
        synced(model)
        assertEquals(0, model.messageGroup.value.unreadCount)
    }

    @Test
    fun participantsMarkTheUserAndSaveTheMuteOnlyWhenChanged() {
        synced(MessageFeatureViewModel(app, repo))
        // Group 10 yields no settings, so this model offers nothing to change.
        val unmutable = ParticipantsViewModel(app, repo, Identifier.Id("10"))
        await { unmutable.messageGroup.value.id == "10" }
        assertEquals(emptyList<Any>(), unmutable.settings.value)

        val model = ParticipantsViewModel(app, repo, Identifier.Id("11"))
        await { model.settings.value.isNotEmpty() }
        assertEquals(listOf("Ada Lovelace"), model.messageGroup.value.participants.filter { it.isCurrentUser }.map { it.name })
        val allowMessages = model.settings.value.single()
        // The switch starts off because the current user is muted in group 11.
        assertEquals(false, allowMessages.isEnabled)

        var saved = 0
        // Saving without a change still calls back. After a sync the user is still muted.
        model.save { saved++ }
        await { saved == 1 }
        synced(model)
        assertTrue(runBlocking { repo.messageGroupParticipants.all("11") }.single { it.isCurrentUser }.isMuted)

        // Flipping the setting and saving should unmute the user in the repo even without a sync.
        allowMessages.isEnabled = true
        model.save { saved++ }
        await { saved == 2 }
        assertEquals(false, runBlocking { repo.messageGroupParticipants.all("11") }.single { it.isCurrentUser }.isMuted)
    }

    @Test
    fun notificationSettingsListAndSave() {
        val model = NotificationSettingsViewModel(app, repo)
        // Both notification keys are offered while the seed has attendee_meetings true.
        assertEquals(listOf("private_messages", "private_meetings"), model.settings.value.map { it.key })
        model.settings.value[1].isEnabled = true
        var saved = false
        model.save { saved = true }
        await { saved }
        assertEquals(true, app.userProfile().getAsBoolean("private_meetings"))

        stub.stop()
        // Restarts the stub on the same port with a copy of the seed where attendee_meetings is
        // false.
        stub = GatheringServer(port, File.createTempFile("seed", ".json").apply {
            writeText(File("stubs/seed.json").readText().replace("\"attendee_meetings\": true", "\"attendee_meetings\": false"))
        }).start()
        // The configuration must be reloaded for the new seed to reach a new view model.
        runBlocking { app.reloadConfiguration() }
        // Without attendee meetings only private_messages remains.
        assertEquals(listOf("private_messages"), NotificationSettingsViewModel(app, repo).settings.value.map { it.key })
    }
}
