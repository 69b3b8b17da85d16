/*
 * Drives MainActivity end to end under Robolectric against a stub server on the port of the
 * configured server URL. Each test starts the activity through launch, and stop closes it along
 * with the stub. Helpers wait for text to show, walk the view tree to the WebView to read the last
 * HTML it loaded, and press the Back icon. The tests cover the groups list and its toolbar
 * actions, sending and refusing over-long text, and opening a message from an intent extra. They
 * also cover the participants, new-group and notification settings forms.
 */
package com.zenmebex.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenmebex.android.api.JsonRequestBody
import com.zenmebex.android.features.messages.repo.Repo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.GatheringServer

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty compose rule, because ActivityScenario starts the activity rather than the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance per test, so each test gets its own stub, started here before
     * launch.
     */
    private val stub = GatheringServer(Uri.parse(app.getString(R.string.server_url)).port).start()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        // scenario is lateinit, so this assumes every test has called launch.
        scenario.close()
        stub.stop()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /** Waits until the text shows, then gives its node. */
    private fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // Node lookup can throw while the UI is changing, so a throw counts as not found. After 10
        // seconds waitUntil fails the test.
        rule.waitUntil(10_000) {
            runCatching { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)
        }
        // Several nodes may match the same text. The first one is taken.
        return rule.onAllNodes(hasText(text, substring))[0]
    }

    private fun decorView(): View {
        lateinit var view: View
        // onActivity runs the block on the main thread before returning, so view is set by the
        // time it is read.
        scenario.onActivity { view = it.window.decorView }
        return view
    }

    private fun webViewData(): String {
        rule.waitForIdle()
        // A depth-first search that returns the first WebView in the hierarchy, or null.
        fun find(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Robolectric's shadow records the last loadDataWithBaseURL call, which is how
        // WebViewMessageList fills the view.
        return shadowOf(find(decorView())!!).lastLoadDataWithBaseURL.data
    }

    private fun webViewShows(html: String) = rule.waitUntil(10_000) { webViewData().contains(html) }

    private fun back() = rule.onNodeWithContentDescription("Back").performClick()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun groupsListAndItsButtons() {
        launch()
        text("Grace Hopper")
        text("Alan Turing, Edsger Dijkstra")
        text("Room B is free")
        text("1").assertExists()
        // The picture of the screen, as the README's run command makes it.
        val view = decorView()
        // Draws the decor view into a bitmap of its own size. The NATIVE graphics mode on this
        // test makes Robolectric render real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/message-groups.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Posts straight to the server, bypassing the UI, so the new group reaches the app only
        // through a refresh.
        app.activeGathering.endpoint.post(
            app.activeGathering.configuration.getResourceUri("message_groups"),
            JsonRequestBody.create("""{"participants": ["attendee-4"], "content": "Hi Edsger"}""")
        )
        // Both the Refresh action and a swipe-down on the list are exercised. The new text must
        // show after each.
        rule.onNodeWithContentDescription("Refresh").performClick()
        text("Hi Edsger")
        text("Grace Hopper").performTouchInput { swipeDown() }
        text("Hi Edsger")

        rule.onNodeWithContentDescription("Menu").performClick()
        text("Schedule").performClick()

        rule.onNodeWithContentDescription("New message").performClick()
        // Without an identifier nobody starts checked, and the signed-in attendee's name is absent
        // from the form.
        text("Grace Hopper").assertIsOff()
        rule.onNode(hasText("Ada Lovelace")).assertDoesNotExist()
        back()
        rule.onNodeWithContentDescription("Settings").performClick()
        text("Notification preferences")
        back()
        // A long press on a group opens its participants screen, where the current user is listed
        // as You.
        text("Alan Turing, Edsger Dijkstra").performTouchInput { longClick() }
        text("You")
        back()
        text("Grace Hopper").performClick()
        webViewShows("Coffee after the keynote?")
    }

    @Test
    fun conversationShowsSendsAndRefusesTooLong() {
        launch()
        text("Grace Hopper").performClick()
        webViewShows("Room <b>B</b> is free")
        text("2 people")
        text("Message").performTextInput("On my way")
        // While the server holds the post, the send icon takes no second tap.
        synchronized(stub) { rule.onNodeWithContentDescription("Send").performClick().assertIsNotEnabled() }
        webViewShows("On my way")

        // 201 characters is one past the 200 that the error text names.
        text("Message").performTextInput("x".repeat(201))
        rule.onNodeWithContentDescription("Send").performClick()
        text("Message is too long: at most 200 characters")
        back()
        text("Grace Hopper")
    }

    @Test
    fun opensOneMessageById() {
        // Expects the conversation holding message 110 to open, with three people.
        launch(Intent(app, MainActivity::class.java).putExtra("messageId", "110"))
        text("3 people")
        webViewShows("Slides are up")
        // Checks that the scroll script targets message 110 through its m-prefixed element id.
        webViewShows("getElementById('m110').scrollIntoView()")
    }

    @Test
    fun participantsSaveAllowMessages() {
        launch()
        text("Alan Turing, Edsger Dijkstra").performTouchInput { longClick() }
        text("You")
        // Turning group messages on and saving should leave the current user unmuted in group 11,
        // read straight from the repo.
        text("Allow group messages").performClick()
        text("Save").performClick()
        text("Grace Hopper")
        val participants = runBlocking { Repo(app.activeGathering, app.contentResolver).messageGroupParticipants.all("11") }
        assertEquals(false, participants.single { it.isCurrentUser }.isMuted)
    }

    @Test
    @Config(qualifiers = "+land")
    fun participantsLeaveRoomForTheSettings() {
        launch()
        text("Alan Turing, Edsger Dijkstra").performTouchInput { longClick() }
        // In landscape the settings switch must still be displayed, not only present.
        text("Allow group messages").assertIsDisplayed()
    }

    @Test
    fun newGroupAndEditForm() {
        launch()
        text("Grace Hopper")
        rule.onNodeWithContentDescription("New message").performClick()
        text("Alan Turing").performClick()
        text("Done").performClick()
        // One picked attendee gives the singular count text.
        text("1 person")
        text("Message").performTextInput("Hi Alan")
        rule.onNodeWithContentDescription("Send").performClick()
        webViewShows("Hi Alan")
        back()
        // Back on the list, the new group's last message shows.
        text("Hi Alan")

        text("Alan Turing, Edsger Dijkstra").performTouchInput { longClick() }
        text("You")
        // onNode needs exactly one Button-role node on the participants screen. Clicking it opens
        // the edit form with the group's participants checked and others unchecked.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        text("Edsger Dijkstra").assertIsOn()
        text("Alan Turing").assertIsOn()
        text("Grace Hopper").assertIsOff()
    }

    @Test
    fun notificationSettingsSaved() {
        launch()
        text("Grace Hopper")
        rule.onNodeWithContentDescription("Settings").performClick()
        text("Private meetings").performClick()
        text("Save").performClick()
        text("Grace Hopper")
        // The saved switch is stored in the user profile under private_meetings.
        assertEquals(true, app.userProfile().getAsBoolean("private_meetings"))
    }
}
